/*
 * Builds the localized tip shown when a salary item matches no grade and rank range. The item is
 * named from the given value object.
 */
package kd.swc.hcdm.business.domain.adjapprbill.matchbsed;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪等薪档匹配提示
 */
public final class ShowMatchTipHelper {

    private ShowMatchTipHelper() {
    }

    public static String getGradeRankMatchTip(ShowMatchTipVo vo) {
        return ResManager.loadKDString("定调薪项目“{0}”未匹配到薪等薪档范围，请检查薪酬标准表。", "ShowMatchTipHelper_0",
            "swc-hcdm-business", vo.getItemName());
    }
}
