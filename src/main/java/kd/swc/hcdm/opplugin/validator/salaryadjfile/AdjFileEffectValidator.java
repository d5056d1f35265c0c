/*
 * Validates re-enabling salary adjustment files. Each record must have filestatus "D", and the new
 * effective date passed in the "var_bsed" option must not fall before the effective date of the
 * latest disable record for the same business id. The disable records are fetched once for the
 * whole batch through AdjFileApplicationService. The two checks are independent, so one record can
 * receive both fatal messages.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>生效操作校验</p>
 */
public class AdjFileEffectValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(AdjFileEffectValidator.class);

    /**
     * Service instance obtained from DomainFactory when the validator is constructed; it supplies
     * the latest disable record per business id.
     */
    private AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);

    @Override
    public void validate() {
        String formatStr = ResManager.loadKDString("档案编号({0})：{1}",
                "AdjFileEffectValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String statusErrorMsg = ResManager.loadKDString("只有已失效的数据允许生效。",
                "AdjFileEffectValidator_1", "swc-hcdm-opplugin", new Object[0]);
        String dateErrorMsg = ResManager.loadKDString("档案编号（{0}）：生效日期需晚于或等于失效日期（{1}）。",
                "AdjFileEffectValidator_2", "swc-hcdm-opplugin", new Object[0]);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 根据业务id获取最新的失效记录
        List<Long> boIds = Arrays.stream(dataEntities)
                .map(entity -> entity.getDataEntity().getLong("boid"))
                .filter(boId -> boId > 0).collect(Collectors.toList());
        // Business ids of 0 or less are filtered out before the lookup. Such records find no
        // disable entry and skip the date check.
        Map<Long, DynamicObject> maxDisableDyMap =
                this.adjFileApplicationService.getMaxDisableDate("hcdm_adjfileinfo", boIds);
        Map<String, String> variables = this.getOption().getVariables();
        // The new effective date arrives as a string option variable rather than on the records,
        // so it is shared by the whole batch.
        String bsedValue = variables.get("var_bsed");
        Date newBsed;
        try {
            // 将变量中的日期字符串转换为日期
            newBsed = (SWCStringUtils.isEmpty(bsedValue)) ? null : SWCDateTimeUtils.parseDate(bsedValue);
        } catch (ParseException e) {
            logger.error("填写的失效日期转换出错,获取到的字符串值为{}", bsedValue);
            logger.error("错误信息为{}", e.getMessage());
            // A value that cannot be parsed aborts the whole validation with an exception instead
            // of marking individual records.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject adjFile = dataEntity.getDataEntity();
            String number = adjFile.getString("number");
            String status = adjFile.getString("filestatus");
            // Any status other than the exact code "D", including null, produces the status error.
            if (!SWCStringUtils.equals(status, "D")) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(formatStr, number, statusErrorMsg));
            }

            long boId = adjFile.getLong("boid");
            DynamicObject maxDisableDy = maxDisableDyMap.get(boId);
            // Without a disable record for the business id, the date rule does not apply.
            if (maxDisableDy != null) {
                Date disableDate = maxDisableDy.getDate("bsed");
                // A missing new date fails whenever a disable record exists. Date.before is
                // strict, so a new date equal to the disable date passes and only an earlier one
                // fails.
                if (newBsed == null || newBsed.before(disableDate)) {
                    this.addFatalErrorMessage(dataEntity,
                            MessageFormat.format(dateErrorMsg, number,
                                    HRInteDateTimeUtil.formatDate("hcdm_adjfileinfo",
                                            "bsed", disableDate)));
                }
            }
        }
    }
}
