/*
 * Before a candidate salary-setting bill is saved or submitted, this checks that the salary file
 * it would create or update would pass validation. Only non-draft bills are checked. `validate`
 * splits them by `synchstatus`. Bills whose status is "30" go to `syncAdjFileValidate`, which runs
 * the file save service in validate-only mode. `getSyncAdjFileResult` then maps each returned row
 * back to its bill through the bill id. All other bills go to `notConfirmOnboardingValidate`,
 * which checks the decision effective date against the salary scheme's earliest effective date.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.swc.hcdm.business.domain.apprbillsyncrecord.ApplyBillSyncRecordServiceHelper;
import kd.swc.hcdm.common.entity.canddecapprbill.CandDecApprBillSyncFileParam;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 候选人定薪 - 申请单保存时，校验是否生成/更新档案成功，未成功则不允许提交
 */
public class CandidateAdjFileSynValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(CandidateCommonValidator.class);

    /**
     * Any operation key outside this set makes `validate` return at once, so no bill is checked.
     */
    private static final Set<String> operateKeys = ImmutableSetUtil.of(
            "save",
            "submit",
            "submiteffect",
            "donothing_wfvalidate");

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (!operateKeys.contains(operateKey) || ArrayUtils.isEmpty(this.getDataEntities())) {
            return;
        }
        // Holds every non-draft bill, keyed by bill id, whatever its sync status.
        // `getSyncAdjFileResult` uses it to find a bill from the `_uniquecode` of a row the
        // service returns.
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(16);
        List<DynamicObject> syncAdjFileList = new ArrayList<>(10);
        List<ExtendedDataEntity> notSynchList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 获取当前单据数据包
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Drafts are left out of both lists and out of the id map, so a draft never gets an
            // error from this validator.
            if (dynamicObject.getBoolean("isdraft")) {
                continue;
            }
            // 获取档案同步状态
            String syncStatus = dynamicObject.getString("synchstatus");
            dataEntityMap.put(dynamicObject.getLong("id"), dataEntity);
            // The status must equal the string "30" exactly. Any other value, including null,
            // sends the bill to the effective-date check instead of the file check.
            if (SWCStringUtils.equals(syncStatus, "30")) {
                syncAdjFileList.add(dynamicObject);
            } else {
                notSynchList.add(dataEntity);
            }
        }

        // The map is empty only when every bill is a draft; then both checks are skipped.
        if (CollectionUtils.isEmpty(dataEntityMap)) {
            return;
        }
        // The two checks work on separate lists, so each bill goes through exactly one of them.
        syncAdjFileValidate(syncAdjFileList, dataEntityMap);
        notConfirmOnboardingValidate(notSynchList);
    }

    private void notConfirmOnboardingValidate(List<ExtendedDataEntity> notSynchList) {
        if (CollectionUtils.isEmpty(notSynchList)) {
            return;
        }
        // 生效日期需晚于薪酬体系的最早生效日期（{0}），请调整。
        String firstBsedMsg = ResManager.loadKDString("生效日期需晚于薪酬体系的最早生效日期（{0}），请调整。",
                "AdjFileBsedValidator_0", "swc-hcdm-opplugin");
        for (ExtendedDataEntity dataEntity : notSynchList) {
            DynamicObject billDy = dataEntity.getDataEntity();
            Date decEffectDate = billDy.getDate("deceffectdate");
            Date scmFirstBsed = billDy.getDate("stdscm.firstbsed");
            // With no earliest date on the scheme (`stdscm.firstbsed` is null), there is nothing
            // to compare and the bill passes. The error is fatal, and the message shows the date
            // formatted for the `hcdm_stdscm.firstbsed` field.
            if (scmFirstBsed != null && SWCDateTimeUtils.dayBefore(decEffectDate, scmFirstBsed)) {
                addFatalErrorMessage(dataEntity, MessageFormat.format(firstBsedMsg, SWCInteDateTimeUtil.formatDate(
                        "hcdm_stdscm", "firstbsed", scmFirstBsed)));
            }
        }
    }

    /**
     * All bills in the list go to the file save service in a single call. Each result row is then
     * matched back to its bill by id. An empty list makes no call.
     */
    private void syncAdjFileValidate(List<DynamicObject> syncAdjFileList,
                                     Map<Long, ExtendedDataEntity> dataEntityMap) {
        if (CollectionUtils.isEmpty(syncAdjFileList)) {
            return;
        }
        // 将候选人定薪审批单数据包转换为调用档案保存服务需要的数据包
        List<CandDecApprBillSyncFileParam> params = ApplyBillSyncRecordServiceHelper.transformAdjFileSaveParams(syncAdjFileList);
        // 构建需要保存的数据包
        List<Map<String, Object>> maps = ApplyBillSyncRecordServiceHelper.buildAdjFileSaveParams(params);
        // 调用档案保存服务（仅校验），并将校验结果写入错误信息
        Map<String, Object> fileSaveParam = new HashMap<>(16);
        fileSaveParam.put("data", maps);
        // The string "true" asks the service only to validate the data, so the call is not
        // expected to save any file.
        fileSaveParam.put("onlyvalidate", "true");
        try {
            // Any exception from building the call or reading its result is logged, and every
            // bill sent to the service gets the error, so the operation is blocked by this check.
            Map<String, Object> saveResult = IAdjFileInfoSpiService.get().saveAdjFile(fileSaveParam);
            getSyncAdjFileResult(dataEntityMap, saveResult);
        } catch (Exception ext) {
            String errorMsg = ResManager.loadKDString("调用档案保存服务失败。",
                    "CandDecApplyBillSyncFileService_1", "swc-hcdm-business", new Object[0]);
            LOGGER.error(errorMsg, ext);
            syncAdjFileList.forEach(bill -> addErrorMessage(dataEntityMap.get(bill.getLong("id")), errorMsg));
        }
    }

    private void getSyncAdjFileResult(Map<Long, ExtendedDataEntity> dataEntityMap, Map<String, Object> synAdjFileResult) {
        // Used when the whole call fails but the service sends no message.
        String emptyErrorMsg = ResManager.loadKDString("未知错误。",
                "ApplyBillDetailSyncService_0",
                "swc-hcdm-business", new Object[0]);
        // A call-level failure gives a single `message`. That message is added to every returned
        // row below, on top of any error for the row itself.
        boolean success = (Boolean) synAdjFileResult.get("success");
        Object messageObj = synAdjFileResult.get("message");
        String message = null;
        if (!success) {
            message = messageObj != null ? (String) messageObj : emptyErrorMsg;
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) synAdjFileResult.get("data");
        // If no rows come back, no bill gets an error, even when the call as a whole failed.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        // 候选人定薪新增档案校验失败
        String newErrorTips = ResManager.loadKDString("候选人定薪新增档案校验失败：",
                "CandidateAdjFileSynValidator_0", "swc-hcdm-business");
        // 候选人定薪更新档案校验失败
        String changeErrorTips = ResManager.loadKDString("候选人定薪更新档案校验失败：",
                "CandidateAdjFileSynValidator_1", "swc-hcdm-business");
        // Each row's text gets a prefix chosen by `modifyOrNew`. An empty value means no prefix;
        // "new" means the create-file prefix; "change" means the update-file prefix. Any other
        // value adds no error for that row.
        for (Map<String, Object> datum : data) {
            // A row with no `success` entry counts as failed.
            Boolean itemSuccess = MapUtils.getBoolean(datum, "success", Boolean.FALSE);
            String uniqueCode = MapUtils.getString(datum, "_uniquecode");
            // `_uniquecode` holds the bill id as text. It is parsed back to a `Long` to look up
            // the bill in `dataEntityMap`.
            Long billId = Long.valueOf(uniqueCode);
            ExtendedDataEntity dataEntity = dataEntityMap.get(billId);
            String modifyOrNew = MapUtils.getString(datum, "modifyOrNew");
            // Example: the call fails with "X", and a row has `modifyOrNew` "new" and its own
            // failure "Y". That bill gets two errors: the new-file prefix plus "X", and the
            // new-file prefix plus "Y".
            if (null != message) {
                if (SWCStringUtils.isEmpty(modifyOrNew)) {
                    addErrorMessage(dataEntity, message);
                } else if (SWCStringUtils.equals(modifyOrNew, "new")) {
                    addErrorMessage(dataEntity, newErrorTips + message);
                } else if (SWCStringUtils.equals(modifyOrNew, "change")) {
                    addErrorMessage(dataEntity, changeErrorTips + message);
                }
            }
            if (!itemSuccess) {
                // A failed row with no `message` still adds an error, with an empty text after any
                // prefix.
                String errorMsg = MapUtils.getString(datum, "message", "");
                if (SWCStringUtils.isEmpty(modifyOrNew)) {
                    addErrorMessage(dataEntity, errorMsg);
                } else if (SWCStringUtils.equals(modifyOrNew, "new")) {
                    addErrorMessage(dataEntity, newErrorTips + errorMsg);
                } else if (SWCStringUtils.equals(modifyOrNew, "change")) {
                    addErrorMessage(dataEntity, changeErrorTips + errorMsg);
                }
            }
        }
    }
}
