package kd.swc.hcdm.business.application.helper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmException;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪业务通用方法
 */
public final class CommonHcdmBizHelper {

    /** Option variable set by the workflow approval page that starts an operation. */
    private static final String OPTION_FROM_WF_PAGE = "isFromWfPage";

    /** Option variable carrying the answer to the confirmations of an operation. */
    private static final String OPTION_INTERACTION_CONFIRM_RESULT = "interactionconfirmresult";

    private static final String CONFIRMED = "true";

    private CommonHcdmBizHelper() {
    }

    /** Key of a salary line: its parent (file, bill or candidate), its standard item and its start day. */
    public static String getUniqueCode(Long pKey, long itemId, Date startDate) {
        String day = startDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(startDate);
        return pKey + "_" + itemId + "_" + day;
    }

    public static boolean isFromWfPage(OperateOption option) {
        return option != null && CONFIRMED.equals(option.getVariableValue(OPTION_FROM_WF_PAGE, "false"));
    }

    /**
     * Asks the user to confirm inside an operation. Returns true when the operation runs with the
     * answer already given; otherwise the operation ends with the question in its result, to be run
     * again with the answer in option variable interactionconfirmresult.
     */
    public static boolean showInteractionMessageInOp(OperateOption option, String title, String htmlMessage) {
        if (option != null && CONFIRMED.equals(option.getVariableValue(OPTION_INTERACTION_CONFIRM_RESULT, ""))) {
            return true;
        }
        throw new InteractionConfirmException(title, htmlMessage, OPTION_INTERACTION_CONFIRM_RESULT, CONFIRMED);
    }

    /** The answer that confirms every question of an operation, for operations started by code. */
    public static String getInteractionConfirmResult() {
        return CONFIRMED;
    }

    /** The id of basedata field fieldKey, whether it holds a row or a raw id; 0 when empty (callers compare with 0). */
    public static Long tryGetIdFromDynamicObject(DynamicObject row, String fieldKey) {
        Object value = row.get(fieldKey);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /**
     * 按生失效日期匹配调薪档案版本：取生效日期当天有效的版本；允许匹配未生效版本时，
     * 当天无有效版本则取生失效日期区间内最早生效的版本
     *
     * @return key为参数的unionId
     */
    public static Map<String, AdjfileMatchResult> matchAdjFileVersionWithBsed(List<AdjFileMatchParam> params) {
        Map<String, AdjfileMatchResult> result = new HashMap<>(params.size());
        if (params.isEmpty()) {
            return result;
        }
        Set<Long> boIds = params.stream().map(AdjFileMatchParam::getAdjFileBoId).collect(Collectors.toSet());
        DynamicObject[] versions = new SWCDataServiceHelper("hcdm_adjfileinfo").query("id,number,boid,bsed,bsled",
            new QFilter[] {new QFilter("boid", "in", boIds)});
        Map<Long, List<DynamicObject>> versionMap = Arrays.stream(versions)
            .collect(Collectors.groupingBy(version -> version.getLong("boid")));
        String notFoundTpl = ResManager.loadKDString("档案编号（{0}）：在{1}至{2}内没有匹配到有效的档案版本，请调整生失效日期。",
            "CommonHcdmBizHelper_0", "swc-hcdm-business");
        for (AdjFileMatchParam param : params) {
            DynamicObject matched = null;
            DynamicObject firstUnEffect = null;
            for (DynamicObject version : versionMap.getOrDefault(param.getAdjFileBoId(), new ArrayList<>())) {
                Date bsed = version.getDate("bsed");
                Date bsled = version.getDate("bsled");
                if (bsed == null) {
                    continue;
                }
                if (!bsed.after(param.getBsed()) && (bsled == null || !bsled.before(param.getBsed()))) {
                    matched = version;
                    break;
                }
                if (param.isMatchUnEffect() && bsed.after(param.getBsed()) && !bsed.after(param.getBsled())
                    && (firstUnEffect == null || bsed.before(firstUnEffect.getDate("bsed")))) {
                    firstUnEffect = version;
                }
            }
            if (matched == null) {
                matched = firstUnEffect;
            }
            String msg = matched != null ? null : MessageFormat.format(notFoundTpl, param.getAdjFileNumber(),
                String.format("%tF", param.getBsed()), String.format("%tF", param.getBsled()));
            result.put(param.getUnionId(), new AdjfileMatchResult(matched, msg));
        }
        return result;
    }
}
