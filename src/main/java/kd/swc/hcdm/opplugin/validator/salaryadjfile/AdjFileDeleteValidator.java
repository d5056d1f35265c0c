/*
 * Refuses deletion of any adjustment file whose status is not "A" and adds a fatal error with the
 * file number for each such row.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检查用户删除的数据是否合法：只能删除暂存的档案
 */
public class AdjFileDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String errorMsg = ResManager.loadKDString("档案编号({0})：只能删除暂存的数据。",
            "AdjFileDeleteValidator_0", "swc-hcdm-business");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            // Putting the constant first means a null status also fails; "A" is the code of
            // AdjFileStatusEnum.STORAGE.
            if (!"A".equals(adjFile.getString("status"))) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, adjFile.getString("number")));
            }
        }
    }
}
