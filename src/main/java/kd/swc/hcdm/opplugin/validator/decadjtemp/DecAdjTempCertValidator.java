/*
 * Checks product licences for data that uses the salary adjustment file, before the operation goes
 * on. For the reg and transfer entity keys, it collects the employees on the entry rows of flagged
 * data, maps them to global person ids and verifies them in one batch call. It then adds an error
 * to each data entity that has a failing employee. For the onbrd key, it runs one licence-count
 * check for the whole batch. Both paths write the outcome to the "certCheckFail" option variable
 * for later steps to read.
 */
package kd.swc.hcdm.opplugin.validator.decadjtemp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.GlobalPersonResult;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public final class DecAdjTempCertValidator extends SWCDataBaseValidator implements DecAdjTempConstants {

    private static final Log logger = LogFactory.getLog(DecAdjTempCertValidator.class);

    @Override
    public void validate() {
        // 操作参数 swcSkipSaveCheck=true 时忽略校验
        String isIgnore = this.getOption().getVariableValue("swcSkipSaveCheck", "false");
        if ("true".equals(isIgnore)) {
            return;
        }

        List<ValidateResult> validateErrors = this.getValidateContext().getValidateResults().getValidateErrors();
        // If earlier validators in this context have already reported errors, no licence check
        // runs, so a licence message is never added on top of them.
        if (!validateErrors.isEmpty()) return;

        // Each check returns at once unless the entity key matches, so at most one of them does
        // any work for a given operation.
        checkCertWhenUseFile();
        checkCertCountWhenOnBrd();
    }

    private void checkCertWhenUseFile() {
        if ("hcdm_decadjtemp_reg".equals(this.getEntityKey())
                || "hcdm_decadjtemp_transfer".equals(this.getEntityKey())) {
            // 收集员工id
            Set<Long> employeeIds = new HashSet<>(16);
            // In the first pass, the HashSet keeps each employee once even if it appears on
            // several rows or bills, so the verify call gets distinct ids.
            for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extDataEntity.getDataEntity();
                // 只校验引用调薪档案的数据
                if (dataEntity.getBoolean("isuseadjfile")) {
                    DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
                    for (DynamicObject entryDy : dyColl) {
                        employeeIds.add(CommonHcdmBizHelper.tryGetIdFromDynamicObject(entryDy, "employee"));
                    }
                }
            }
            logger.info("[cert]: checkCertWhenUseFile employeeIds = {}", employeeIds);
            // When no flagged data has entry rows, the method returns here without verifying and
            // without setting certCheckFail.
            if (employeeIds.isEmpty()) return;
            //根据员工ID转换成全局员工ID
            GlobalPersonResult result = AdjFileCertCommonHelper.getGlobalPersonResult(new ArrayList<>(employeeIds));
            // The returned map is read by two keys: "failList" holds the global person ids that
            // failed and "message" holds the text shown for every failure.
            Map<String, Object> verifyResult = AdjFileCertCommonHelper.verifyCertByGlobalPersonIds(result.getGlobalPersonIds());
            Set<Long> failList = (Set<Long>) verifyResult.get("failList");
            String message = (String) verifyResult.get("message");

            // 最终执行结果: 校验失败
            boolean certFail = false;
            // The second pass walks the same rows again so that each failure can be attached to
            // the data entity that owns it.
            for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extDataEntity.getDataEntity();

                // 只校验引用调薪档案的数据
                if (dataEntity.getBoolean("isuseadjfile")) {
                    DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
                    for (DynamicObject entryDy : dyColl) {
                        Long employeeId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(entryDy, "employee");
                        // The personIndexMap turns the row's employee id into its global person
                        // id, the form in which failList reports failures.
                        Long pid = (Long) result.getPersonIndexMap().get(employeeId);
                        if (failList.contains(pid)) {
                            logger.info("[cert]:checkCertWhenUseFile cert fail,pid={}", pid);
                            this.addFatalErrorMessage(extDataEntity, message);
                            certFail = true;
                            // The break leaves only the entry loop, so each data entity gets at
                            // most one error and the next data entity is still checked.
                            break;
                        }
                    }
                }
            }
            // 设置校验结果到操作参数
            this.getOption().setVariableValue("certCheckFail", String.valueOf(certFail));
        }
    }

    private void checkCertCountWhenOnBrd() {
        if (!"hcdm_decadjtemp_onbrd".equals(this.getEntityKey())) return;

        // 存在引用调薪档案的数据时才执行许可数量检查
        boolean hasUseAdjFile = false;
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            // One flagged data entity is enough to need the count check, so the scan stops at the
            // first one.
            if (extDataEntity.getDataEntity().getBoolean("isuseadjfile")) {
                hasUseAdjFile = true;
                break;
            }
        }

        logger.info("[cert]: checkCertCountWhenOnBrd entityKey={}, dataSize={}, hasUseAdjFile={}",
                this.getEntityKey(), this.getDataEntities().length, hasUseAdjFile);

        if (!hasUseAdjFile) return;

        // 许可数量检查
        Map<String, String> resultMap = SWCCertCommonHelper.verifyCertCount("0VO5EV13=I9W", "hcdm_adjfileinfo");

        // The count check runs once for the whole batch with a fixed licence code and the entity
        // "hcdm_adjfileinfo", and it reports its result through "infoType".
        String infoType = resultMap.get("infoType");

        // 提示禁用时
        if (infoType != null && infoType.equalsIgnoreCase(HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            String message = resultMap.get("message");
            logger.info("[cert]: checkCertCountWhenOnBrd cert forbidden, message={}", message);
            // A forbidden result blocks every data entity in the batch, including those not
            // flagged isuseadjfile; any other info type adds no error and leaves certCheckFail
            // unset.
            for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
                this.addFatalErrorMessage(extDataEntity, message);
            }
            // 设置校验结果到操作参数
            this.getOption().setVariableValue("certCheckFail", "true");
        }
    }
    /**
     * The key joins the business id and the standard item id with "#", for example "100" and "200"
     * give "100#200".
     */
    private String getMatchKey(DynamicObject dataEntity, DynamicObject entryDy) {
        String businessId = dataEntity.getString("bussinessid");
        String itemId = entryDy.getString("standarditem.id");
        return businessId + "#" + itemId;
    }
}
