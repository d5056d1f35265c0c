/*
 * Withdraws a submitted salary adjustment application bill. Before the transaction, and only for
 * the "unsubmit" key, it moves bills with billstatus B back to A. Any other operation key leaves
 * the data unchanged.
 */
package kd.swc.hcdm.opplugin.applybill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @description:调薪申请单反提交操作
 **/
public final class ApplyBillUnSubmitOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("billstatus");
        args.getFieldKeys().add("auditstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        switch (operationKey) {
            case "unsubmit":
                setUnSubmit(args);
                break;
            default:
                break;
        }
    }

    private void setUnSubmit(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String billStatus = dataEntity.getString("billstatus");
            // Only bills in status B change; bills in any other status keep it.
            if ("B".equals(billStatus)) {
                dataEntity.set("billstatus", "A");
            }
        }
    }

}
