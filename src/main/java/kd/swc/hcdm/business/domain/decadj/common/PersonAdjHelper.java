package kd.swc.hcdm.business.domain.decadj.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员定调薪公共处理
 */
public final class PersonAdjHelper {

    private PersonAdjHelper() {
    }

    /**
     * 定调薪模板对应的薪酬体系项目适用范围，未知实体返回空串
     */
    public static String getApplyScope(String entityKey) {
        switch (entityKey) {
            case "hcdm_decadjtemp_offer":
            case "hcdm_decadjtemp_onbrd":
            case "hcdm_decadjtemp_reg":
            case "hcdm_decadjtemp_transfer":
                return StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode();
            default:
                return "";
        }
    }

    /**
     * 薪酬体系（或体系版本）的生效状态："1"为已审核且可用，"0"为未生效或已禁用；未找到的ID不在结果中
     */
    public static Map<Long, String> queryStdScmStatus(List<Long> stdScmIds) {
        Map<Long, String> result = new HashMap<>(stdScmIds.size());
        if (stdScmIds.isEmpty()) {
            return result;
        }
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray("id,status,enable",
                new QFilter[]{new QFilter("id", "in", stdScmIds)});
        for (DynamicObject stdScm : stdScms) {
            boolean effective = "C".equals(stdScm.getString("status")) && "1".equals(stdScm.getString("enable"));
            result.put(stdScm.getLong("id"), effective ? "1" : "0");
        }
        return result;
    }
}
