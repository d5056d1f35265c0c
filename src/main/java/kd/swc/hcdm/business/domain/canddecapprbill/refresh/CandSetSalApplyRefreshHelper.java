/*
 * Checks whether a bill may be refreshed and turns a RefreshResult into the text to show.
 * validateApplyIsCanRefresh returns null when a refresh is allowed, and getMsgFromRefreshResult
 * returns an empty string when the refresh changed something.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;

/**
 * 申请单刷新的前置校验与提示
 */
public final class CandSetSalApplyRefreshHelper {

    private static final String PROJECT = "swc-hcdm-business";

    private CandSetSalApplyRefreshHelper() {
    }

    /**
     * 只有暂存或待重新提交、且关联了入职信息的申请单可以刷新
     *
     * @return 不能刷新的原因，可以刷新时为空
     */
    public static String validateApplyIsCanRefresh(DynamicObject bill) {
        String billStatus = bill.getString("billstatus");
        // Any other status, including a missing one, is rejected before the onboarding link is
        // checked.
        if (!"A".equals(billStatus) && !"G".equals(billStatus)) {
            return ResManager.loadKDString("{0}：只有暂存或待重新提交的申请单才能刷新。", "CandSetSalApplyRefreshHelper_0",
                PROJECT, bill.getString("billno"));
        }
        if (bill.getLong("onbrdinfo.id") == 0L) {
            return ResManager.loadKDString("{0}：申请单未关联入职信息，无法刷新。", "CandSetSalApplyRefreshHelper_1", PROJECT,
                bill.getString("billno"));
        }
        return null;
    }

    public static String getMsgFromRefreshResult(RefreshResult result) {
        // The checks run in order: no result, then a failed result (which returns its own message,
        // possibly null), then an unchanged result; only a successful change gives an empty
        // string.
        if (result == null) {
            return ResManager.loadKDString("刷新失败。", "CandSetSalApplyRefreshHelper_2", PROJECT);
        }
        if (!result.isSuccess()) {
            return result.getMessage();
        }
        if (!result.isChange()) {
            return ResManager.loadKDString("人员和定调薪项目信息没有变化，无需刷新。", "CandSetSalApplyRefreshHelper_3", PROJECT);
        }
        return "";
    }
}
