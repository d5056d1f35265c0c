/*
 * Sets up the delete operation for DecAdjRecord pay records: it loads the record id, the employee
 * reference with its name and number, and the isdeleted flag, then registers
 * DecAdjRecordPayDeleteValidator so those fields are available when the records are checked before
 * deletion.
 */
package kd.swc.hcdm.opplugin.decadjrecord.pay;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.opplugin.validator.decadjrecord.pay.DecAdjRecordPayDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

public class DecAdjRecordPayDeleteOp extends SWCCoreBaseBillOp implements DecAdjRecordConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("employee.name");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("isdeleted");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DecAdjRecordPayDeleteValidator());
    }
}
