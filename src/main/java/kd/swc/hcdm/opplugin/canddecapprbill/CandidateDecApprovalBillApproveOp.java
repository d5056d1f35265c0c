/*
 * Handles approval of candidate salary applications. onPreparePropertys loads the fields approval
 * needs, and onAddValidators adds a required-input check only for the wfauditpass and submiteffect
 * operations. After the transaction, afterExecuteOperationTransaction collects the linked salary
 * activity ids and the bills that sync to file. The activities get status "20" and are consented
 * through the hcdm_candsetsalact ActivityDealer, with a handler taken from the activity instance
 * when isFromBotpAuto is set. The syncing bills get push records saved under the current operation
 * key.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hcdm.business.domain.activity.candsetsal.CandSetSalActDynHelper;
import kd.swc.hcdm.business.domain.activity.dealer.ActivityDealer;
import kd.swc.hcdm.business.domain.apprbillsyncrecord.ApplyBillSyncRecordServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateBillHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.syncfile.CandidateSetSalApplyService;
import kd.swc.hcdm.opplugin.validator.common.biz.MustInputValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 候选人定薪定调薪申请单审批操作服务插件，审批通过后同意定薪活动并生成下推记录
 */
public final class CandidateDecApprovalBillApproveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(CandidateDecApprovalBillApproveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> opFieldKeys = CandidateBillHelper.getApproveOpFieldKeys();
        fieldKeys.addAll(opFieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // operateMeta may be null, in which case the key becomes null and no validator is added.
        String operateKey = this.operateMeta != null ? (String) this.operateMeta.get("key") : null;
        if ("wfauditpass".equals(operateKey) || "submiteffect".equals(operateKey)) {
            args.addValidator(new MustInputValidator("2"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        final DynamicObject[] applyDyns = args.getDataEntities();
        // An empty or null batch ends here, so neither activity consent nor record saving runs.
        if (ArrayUtils.isEmpty(applyDyns)) {
            return;
        }
        List<Long> candSetSalActIds = Lists.newArrayListWithCapacity(applyDyns.length);
        List<DynamicObject> syncFileApplyDys = new ArrayList<>(applyDyns.length);
        for (DynamicObject applyDyn : applyDyns) {
            long candSetSalActId = applyDyn.getLong("candsetsalact.id");
            // A zero id means the bill has no linked salary activity, so it is left out of the
            // consent batch; the same bill can still be queued for sync on its own.
            if (candSetSalActId != 0) {
                candSetSalActIds.add(candSetSalActId);
            }
            if (CandidateSetSalApplyService.isSyncFile(applyDyn)) {
                syncFileApplyDys.add(applyDyn);
            }
        }
        if (!CollectionUtils.isEmpty(candSetSalActIds)) {
            LOGGER.info("batchConsentActivity start...");
            batchConsentActivity(candSetSalActIds);
            LOGGER.info("batchConsentActivity end...");
        }
        if (!CollectionUtils.isEmpty(syncFileApplyDys)) {
            LOGGER.info("saveApplyBillSyncRecordForApplyBill start");
            // The whole syncing subset goes into one call, tagged with the current operation key,
            // the bill entity and its entryentity entry.
            ApplyBillSyncRecordServiceHelper.saveApplyBillSyncRecordForApplyBill(syncFileApplyDys.toArray(new DynamicObject[0]), args.getOperationKey(), "hcdm_canddecapprbill", "entryentity");
        }
    }

    /**
     * Returns the handler id to consent as, or null. Only when option variable isFromBotpAuto is
     * "true" does it take the activity instance id from the first activity that has an
     * activitybase (0 if none), load that hrcs_activityins record, and return the primary key of
     * the first handler whose base data and key are both set. Example: with two handlers where the
     * first has an empty fbasedataid, the second handler's id is returned.
     */
    private Long getUserIdFromActivityIns(DynamicObject[] candSetSalActDyns) {
        String variableValue = this.getOption().getVariableValue("isFromBotpAuto", "false");
        if ("true".equals(variableValue)) {
            long activityInsId = 0L;
            for (DynamicObject bizActDyn : candSetSalActDyns) {
                DynamicObject actBaseDyn = bizActDyn.getDynamicObject("activitybase");
                if (actBaseDyn != null) {
                    activityInsId = actBaseDyn.getLong("activityins.id");
                    // Only the first activity that has a base is read; the instances of later
                    // activities are not checked.
                    break;
                }
            }
            LOGGER.info("activityInsId = {}", activityInsId);
            DynamicObject taskInsInfo = getActivityInsById(activityInsId);
            if (taskInsInfo != null) {
                DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
                for (DynamicObject handler : handlerColl) {
                    if (handler.get("fbasedataid") != null) {
                        if (((DynamicObject) handler.get("fbasedataid")).getPkValue() != null) {
                            Long dbHandlerId = (Long) ((DynamicObject) handler.get("fbasedataid")).getPkValue();
                            LOGGER.info("dbHandlerId = {}", dbHandlerId);
                            return dbHandlerId;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 设置单据的同步状态
     *
     * @param resultMap 接口返回结果
     * @param applyDyn  调薪申请单DY
     */
    private void setApplyDynSynchStatus(Map<String, Object> resultMap, DynamicObject applyDyn) {
        String synchStatus = applyDyn.getString("synchstatus");
        // 如果已经同步成功，则不再进行处理
        if (SWCStringUtils.equals(synchStatus, "30")) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> employeeInfoMap = (Map<String, Map<String, Object>>) resultMap.get("data");
        Map<String, Object> map = employeeInfoMap.get(String.valueOf(applyDyn.getLong("onbrdinfo.id")));
        synchStatus = MapUtils.getString(map, "synchstatus");
        if (SWCStringUtils.equals(synchStatus, "30")) {
            applyDyn.set("synchstatus", "30");
        }
    }

    /**
     * Sets every loaded activity's base status to "20" in memory, then passes the array to the
     * dealer's batch consent along with the handler from getUserIdFromActivityIns. Any failure is
     * logged and rethrown as a KDBizException, so the approval operation reports an error instead
     * of going on.
     */
    private void batchConsentActivity(List<Long> candSetSalActIds) {
        try {
            DynamicObject[] candSetSalActDyns = CandSetSalActDynHelper.queryByIds(null, candSetSalActIds);
            // If no activities are found for the ids, there is nothing to consent.
            if (candSetSalActDyns == null || candSetSalActDyns.length == 0) {
                return;
            }
            for (DynamicObject candSetSalActDyn : candSetSalActDyns) {
                DynamicObject actBaseDyn = candSetSalActDyn.getDynamicObject("activitybase");
                if (actBaseDyn != null) {
                    // The status is set on the in-memory objects before they are handed to the
                    // dealer.
                    actBaseDyn.set("activitystatus", "20");
                }
            }
            ActivityDealer activityDealer = ActivityDealer.getActivityDealer("hcdm_candsetsalact");
            activityDealer.batchConsentActivityWithUser(candSetSalActDyns, getUserIdFromActivityIns(candSetSalActDyns));
        } catch (Exception e) {
            LOGGER.info("CandSetSalApplDirectEffectOp beforeExecuteOperationTransaction batchConsentActivity error : {}", e);
            throw new KDBizException(e,
                    new ErrorCode("",
                            "CandSetSalApplDirectEffectOp beforeExecuteOperationTransaction batchConsentActivity error"),
                    new Object[0]);
        }
    }

    private DynamicObject getActivityInsById(Long activityInsId) {
        // Loads only the handlers field of the activity instance with the given id, which is all
        // that getUserIdFromActivityIns reads.
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper("hrcs_activityins");
        return insHelper.queryOne("handlers", new QFilter[]{new QFilter("id", "=", activityInsId)});
    }
}
