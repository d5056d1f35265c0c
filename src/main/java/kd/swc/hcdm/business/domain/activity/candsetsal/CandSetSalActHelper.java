/*
 * Links activities to the bills a push created. Each successful push result is matched to
 * activities by onbrdinfoid, and each matching activity gets the bill id, the bill number and an
 * in-progress status. The changes stay in memory, so the caller must save the activities.
 */
package kd.swc.hcdm.business.domain.activity.candsetsal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 候选人定薪协作活动
 */
public final class CandSetSalActHelper {

    /** 已创建申请单，进行中 */
    private static final String ACT_STATUS_DOING = "10";

    private CandSetSalActHelper() {
    }

    /**
     * 下推成功的活动关联生成的申请单，活动状态改为进行中（只改内存中的数据）
     */
    public static void updateActStatus(List<DynamicObject> acts, List<Map<String, Object>> pushResult) {
        // A result is skipped unless its "success" is Boolean.TRUE, so null or the string "true"
        // also count as failures.
        for (Map<String, Object> result : pushResult) {
            if (!Boolean.TRUE.equals(result.get("success"))) {
                continue;
            }
            for (DynamicObject act : acts) {
                // Each successful result must carry a non-null Long onbrdinfoid, because it is
                // unboxed for this comparison. Every matching activity is updated, not only the
                // first one.
                if (act.getLong("onbrdinfoid") == (Long) result.get("onbrdinfoid")) {
                    act.set("candsetsalapplid", result.get("billid"));
                    act.set("candsetsalapplnum", result.get("billno"));
                    DynamicObject actBase = act.getDynamicObject("activitybase");
                    if (actBase != null) {
                        actBase.set("activitystatus", ACT_STATUS_DOING);
                    }
                }
            }
        }
    }
}
