/*
 * Rejects the abandon operation for any salary adjustment file whose filestatus is already "E".
 * Each such record gets one error that prefixes the localized reason with its file number.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 *     废弃操作校验
 * </p>
 */
public class AdjFileAbandonValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String formatStr = ResManager.loadKDString("档案编号({0})：{1}", "AdjFileAbandonValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String salaryAdjFileAbandonErrorMessage = ResManager.loadKDString("只有未废弃的数据允许废弃。", "AdjFileAbandonValidator_1", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            String status = entity.getString("filestatus");
            String number = entity.getString("number");
            // Only the exact code "E" is rejected, so a null or any other status passes. The error
            // goes through addErrorMessage rather than the fatal variant.
            if (SWCStringUtils.equals(status, "E")) {
                this.addErrorMessage(dataEntity, MessageFormat.format(formatStr, number, salaryAdjFileAbandonErrorMessage));
            }
        }
    }
}
