/*
 * Checks the qualification certification of the employees behind salary adjustment files. It first
 * decides which records need the check, using the audit setting, the "status" option and the
 * operation key. It then maps their employee ids to global person ids through
 * AdjFileCertCommonHelper and verifies those persons in one call. Records whose person fails get
 * the shared fatal message, and an optional warning text is copied back into the operation option.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.GlobalPersonResult;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪档案资质认证校验器
 */
public class AdjFileCertValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(AdjFileCertValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        this.validateFileCert(dataEntities);
    }

    private void validateFileCert(ExtendedDataEntity[] dataEntities) {
        String operateKey = getOperateKey();
        // Reads whether audit is enabled for the hcdm_adjfileinfo entity; this decides whether
        // every record is checked.
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hcdm_adjfileinfo");
        String statusParam = this.getOption().getVariableValue("status", null);
        // When audit is off, or the "status" option variable is "C", every record is checked
        // regardless of operation or status.
        boolean needCheckCert = false;
        // 未开启审核，或状态参数为已提交时，全部数据都需要校验资质认证
        if (needAudit == false
                || statusParam != null && "C".equals(statusParam)) {
            // Otherwise the save operation checks only records whose own status is "C", and any
            // other operation checks all records.
            needCheckCert = true;
        }
        // 需要校验的员工ID
        List<Long> employeeIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (needCheckCert) {
                employeeIds.add(data.getLong("employee.id"));
            } else {
                if (SWCStringUtils.equals(operateKey, "save")) {
                    //保存操作时，只有数据为已提交状态才需要加入校验
                    if (SWCStringUtils.equals(data.getString("status"), "C")) {
                        employeeIds.add(data.getLong("employee.id"));
                    }
                } else {
                    // 其它操作都需要校验
                    employeeIds.add(data.getLong("employee.id"));
                }
            }
        }
        // When no record qualifies, the helper calls are skipped and nothing is reported.
        if (employeeIds.size() == 0) {
            return;
        }
        //获取员工相关的人员对应的globalPersonId、人员与globalPersonId的索引关系
        GlobalPersonResult result = AdjFileCertCommonHelper.getGlobalPersonResult(employeeIds);
        // 资质认证校验
        Map<String, Object> veryfiResult = AdjFileCertCommonHelper.verifyCertByGlobalPersonIds(result.getGlobalPersonIds());
        // The fail set is indexed by the mapped person id, not by the employee id.
        Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
        String message = (String) veryfiResult.get("message");

        // 校验错误消息回写提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // This loop covers every entity, not just the collected ones. A record skipped for its
            // status still gets the error when its mapped person id is in the fail set.
            Long id = dataEntity.getDataEntity().getLong("employee.id");
            Long pid = result.getPersonIndexMap().get(id);
            // Every failing record receives the same message text from the verification result.
            if (failList.contains(pid)) {
                LOGGER.info("[cert]:validateSinSurSalaryFileImportCert cert fail,pid={}", pid);
                this.addFatalErrorMessage(dataEntity,message);
            }
        }
        Map<String, String> checkCountMap = (Map<String, String>) veryfiResult.get("msg");
        LOGGER.info("AdjFileCertValidator sinSurVerifyCertForApply: {}", checkCountMap);
        String showMessageType = checkCountMap.get("showMessageType");
        String infoType = checkCountMap.get("infoType");
        // The warning is published only when "showMessage" is exactly the string "true"; the text
        // goes to the option variable "showWarningTip".
        if ("true".equals(checkCountMap.get("showMessage"))) {
            this.getOption().setVariableValue("showWarningTip", checkCountMap.get("message"));
        }
    }
}
