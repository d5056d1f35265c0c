/*
 * Reads the nearby-fetch type from the hcdm application parameters and falls back to the forward
 * code when none is set.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hcdm.business.domain.decadj.fetchdata.enums.NearByFetchTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪档案服务
 */
public class AdjFileInfoServiceHelper {

    /**
     * 应用参数中配置的就近取数方式，未配置时向前取数
     */
    public String getNearByFetchType() {
        DynamicObject param = new SWCDataServiceHelper("hcdm_appparam").loadOne("nearbyfetchtype", null);
        String fetchType = param == null ? null : param.getString("nearbyfetchtype");
        // A missing parameter record and an empty value both give FORWARD's code "1"; any other
        // stored value is returned without checking.
        return SWCStringUtils.isEmpty(fetchType) ? NearByFetchTypeEnum.FORWARD.getCode() : fetchType;
    }
}
