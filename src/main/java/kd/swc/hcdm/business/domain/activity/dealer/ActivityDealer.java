/*
 * Ends collaboration activities in bulk. For each activity's base record, it loads the linked
 * hrcs_activityins instance and either marks the base as ended and the instance's task as
 * finished, or records an error when the activity is already ended or invalid or has no instance.
 * The outcome is written onto each base (isactright, errortype, errormsg). Then the bases and the
 * finished instances are saved in two separate saves. A dealer is created through
 * getActivityDealer and carries only the entity name used in the log line.
 */
package kd.swc.hcdm.business.domain.activity.dealer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 协作活动处理：结束活动并完成其活动实例的任务
 */
public final class ActivityDealer {

    private static final Log LOGGER = LogFactory.getLog(ActivityDealer.class);

    /**
     * "30" is written as the ended status. Both "30" and "40" count as already closed.
     */
    private static final String STATUS_END = "30";

    private static final String STATUS_INVALID = "40";

    /**
     * Used only in the log message.
     */
    private final String activityEntity;

    private ActivityDealer(String activityEntity) {
        this.activityEntity = activityEntity;
    }

    public static ActivityDealer getActivityDealer(String activityEntity) {
        return new ActivityDealer(activityEntity);
    }

    /**
     * Ends activities without recording a finisher and without changing the modifier.
     */
    public void batchConsentActivity(DynamicObject[] acts) {
        batchConsentActivityWithUser(acts, null);
    }

    /**
     * 结束活动；处理结果写在活动基本信息的 isactright、errortype、errormsg 上
     *
     * @param userId 处理人，为空时不改修改人
     */
    public void batchConsentActivityWithUser(DynamicObject[] acts, Long userId) {
        // Activities without a base record are dropped and get no outcome at all.
        List<DynamicObject> actBases = Arrays.stream(acts).map(act -> act.getDynamicObject("activitybase"))
            .filter(Objects::nonNull).collect(Collectors.toList());
        // Several bases may point to the same instance, and the set queries each instance id only
        // once.
        Set<Long> insIds = actBases.stream().map(base -> base.getLong("activityins.id")).collect(Collectors.toSet());
        SWCDataServiceHelper insHelper = new SWCDataServiceHelper("hrcs_activityins");
        // Instances are indexed by id. An id that was not found is later reported as a missing
        // instance.
        Map<Long, DynamicObject> insMap = Arrays.stream(insHelper.load("id,taskstatus,finisher,finishtime",
            new QFilter[] {new QFilter("id", "in", insIds)})).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // One timestamp is shared by every finish time and modify time in the batch.
        Date now = new Date();
        List<DynamicObject> finishedIns = new ArrayList<>(insMap.size());
        for (DynamicObject actBase : actBases) {
            String status = actBase.getString("activitystatus");
            DynamicObject ins = insMap.get(actBase.getLong("activityins.id"));
            String errorMsg = null;
            // The closed status is checked first, so an ended activity that also lacks an instance
            // reports only the closed error.
            if (STATUS_END.equals(status) || STATUS_INVALID.equals(status)) {
                errorMsg = ResManager.loadKDString("活动{0}已结束或已作废。", "ActivityDealer_0", "swc-hcdm-business",
                    actBase.getString("number"));
            } else if (ins == null) {
                errorMsg = ResManager.loadKDString("活动{0}的活动实例不存在。", "ActivityDealer_1", "swc-hcdm-business",
                    actBase.getString("number"));
            } else {
                actBase.set("activitystatus", STATUS_END);
                // Task status "2" marks the instance finished. The finisher is null when no user
                // was given.
                ins.set("taskstatus", "2");
                ins.set("finisher", userId);
                ins.set("finishtime", now);
                finishedIns.add(ins);
            }
            // The outcome fields are rewritten on every base, so a base that failed before and
            // succeeds now has its old error cleared.
            actBase.set("isactright", errorMsg == null);
            actBase.set("errortype", errorMsg == null ? null : "1");
            actBase.set("errormsg", errorMsg);
            if (userId != null) {
                actBase.set("modifier", userId);
            }
            actBase.set("modifytime", now);
        }
        LOGGER.info("{} consent activities: {}", activityEntity, actBases.size());
        // Every base is saved, including the failed ones, so their error fields persist. Only the
        // finished instances are saved, and that happens after the bases.
        new SWCDataServiceHelper("hcdm_activitybase").save(actBases.toArray(new DynamicObject[0]));
        insHelper.save(finishedIns.toArray(new DynamicObject[0]));
    }
}
