/*
 * Registers ApplyBillSyncRecordValidator on the save operation, so every sync record being saved
 * is checked by it before the save goes ahead.
 */
package kd.swc.hcdm.opplugin.applybillsyncrecord;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hcdm.opplugin.validator.applybillsyncrecord.ApplyBillSyncRecordValidator;

/**
* @Description : 下推记录保存校验
*/
public final class ApplyBillSyncRecordSaveOp extends AbstractOperationServicePlugIn
{
    @Override
    public void onAddValidators(AddValidatorsEventArgs args)
    {
        args.addValidator(new ApplyBillSyncRecordValidator());
    }
}
