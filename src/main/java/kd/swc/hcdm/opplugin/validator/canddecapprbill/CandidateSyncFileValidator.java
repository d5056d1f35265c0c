/*
 * Blocks push-down on each selected bill unless three checks pass in order: billstatus is "C",
 * synchstatus is "30", and syncfilestatus is not "1". Each bill gets at most one fatal error.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 下推前校验单据状态、入职同步结果及同步档案状态
 */
public class CandidateSyncFileValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A单据状态
        String billStatusMsg = ResManager.loadKDString("只有申请单状态为“审批通过”才可以进行下推操作。", "CandidateSyncFileValidator_0", "swc-hcdm-opplugin");
        // B入职同步结果
        String synchStatusMsg = ResManager.loadKDString("只有入职同步结果为“同步成功”才可以进行下推操作。", "CandidateSyncFileValidator_1", "swc-hcdm-opplugin");
        // C入职同步档案状态
        String syncFileStatusMsg = ResManager.loadKDString("只有同步档案状态不为“同步完成”才可以进行下推操作。", "CandidateSyncFileValidator_2", "swc-hcdm-opplugin");
        for (ExtendedDataEntity e : dataEntities) {
            DynamicObject dataEntity = e.getDataEntity();
            // The else-if chain stops at the first failing check, so a bill failing all three
            // checks reports only the billstatus message.
            if (!"C".equals(dataEntity.getString("billstatus"))) {
                this.addFatalErrorMessage(e, billStatusMsg);
            } else if (!"30".equals(dataEntity.getString("synchstatus"))) {
                this.addFatalErrorMessage(e, synchStatusMsg);
            } else {
                // Reached only when the first two checks pass; a null syncfilestatus, or any value
                // other than "1", lets the bill through.
                if ("1".equals(dataEntity.getString("syncfilestatus"))) {
                    this.addFatalErrorMessage(e, syncFileStatusMsg);
                }
            }
        }
    }
}
