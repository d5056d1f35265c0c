/*
 * Applies general rules to candidate salary-setting bills on save, submit, submit-and-effect and
 * workflow validation. First, a plain submit is stopped for every bill in the batch if no workflow
 * process exists for `hcdm_canddecapprbill`. If a process exists, each bill is checked in one of
 * two ways. On non-submit operations, the candidate's enrollment status is checked against its
 * onboarding bill, which is loaded for the whole batch in one query. On submit operations, draft
 * bills are rejected.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hsbp.common.model.ValidateResult;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 候选人定薪 - 校验工作流配置、候选人录用状态及草稿状态
 */
public class CandidateCommonValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(CandidateCommonValidator.class);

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
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Once the workflow check fails, every bill already has its error, so no further checks
        // run.
        if (checkIsExistConfigProcess(operateKey, dataEntities)) {
            return;
        }
        // Bills are indexed by id, and a repeated id keeps the later bill. The values are used
        // only to gather onboarding ids for the batch lookup.
        Map<Long, DynamicObject> applyIdMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
        Set<Long> onBrdInfoIdSet = new HashSet<>(dataEntities.length);
        applyIdMap.values().forEach(dy -> onBrdInfoIdSet.add(dy.getLong("onbrdinfo.id")));
        Map<Long, DynamicObject> onBrdBillMap = CandidateSetSalApplyHelper
                .getOnBrdBillSelectPropsById("id,ba_e_entrydate,enrollstatus", onBrdInfoIdSet);
        // `submiteffect` counts as a submit here, but the workflow check above applies to plain
        // `submit` only.
        boolean submitOp = "submit".equals(operateKey) || "submiteffect".equals(operateKey);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // For "save", `submitOp` is false, so the enrollment-status check runs; a failure
            // records its error, and the inner draft test is false. For "submit", the check is
            // skipped by short-circuit, and only the draft test runs.
            DynamicObject onBrdInfoDy = onBrdBillMap.get(dynamicObject.getLong("onbrdinfo.id"));
            // 非提交类操作校验候选人录用状态；提交类操作校验草稿状态
            if (submitOp || !validateResultCheck(dataEntity, CandidateSetSalApplyHelper
                    .checkCandidateEnrollStatus(dynamicObject, onBrdInfoDy))) {
                if (submitOp && dynamicObject.getBoolean("isdraft")) {
                    // 候选人定薪申请单为草稿状态时，无法提交或提交并生效。
                    String msg = ResManager.loadKDString("候选人定薪申请单为草稿状态时，无法提交或提交并生效。",
                            "CandidateValidator_0", "swc-hcdm-opplugin");
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
        LOGGER.info("canddecapprbill.CandidateCommonValidator end");
    }

    /**
     * Adds the result's data as the error text when the check failed, and returns true. It returns
     * false when the check passed.
     */
    private boolean validateResultCheck(ExtendedDataEntity dataEntity, ValidateResult<String> validateResult) {
        if (!validateResult.isSuccess()) {
            addErrorMessage(dataEntity, validateResult.getData());
            return true;
        }
        return false;
    }


    /**
     * @Description 校验工作流程是否配置
     */
    private boolean checkIsExistConfigProcess(String operateKey, ExtendedDataEntity[] dataEntities) {
        // Only a plain submit needs the workflow process; other operation keys always pass this
        // check.
        if ("submit".equals(operateKey)) {
            Boolean isExistProc = WorkflowServiceHelper.existProcDefByEntityNumber("hcdm_canddecapprbill");
            if (!isExistProc) {
                // 工作流未配置，无法提交。
                String msg = ResManager.loadKDString("工作流未配置，无法提交。", "CandidateValidator_18", "swc-hcdm-opplugin");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity, msg);
                }
                return true;
            }
        }
        return false;
    }
}
