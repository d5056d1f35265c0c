/*
 * Delete-operation plugin that loads the isdeleted flag onto the records and registers
 * DecAdjRecordDeleteValidator to check them.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.decadjrecord.DecAdjRecordDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 新定薪调薪记录删除操作代理
 */
public final class DecAdjRecordDeleteOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loaded so the validator can read the flag on each record.
        fieldKeys.add("isdeleted");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new DecAdjRecordDeleteValidator());
    }
}
