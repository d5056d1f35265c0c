/*
 * Withdraws submitted salary adjustment files. It loads only the two status fields and resets
 * filestatus to the saved code A before the transaction writes the entities. It then sets a
 * localized success message. No validators are added, so every entity passed to the operation gets
 * the reset.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 调薪档案撤销提交操作，将档案状态变为已保存
 */
public final class SalaryAdjFileUnSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        for (final DynamicObject billObj : e.getDataEntities()) {
            // A-已保存
            billObj.set("filestatus", "A");
        }
    }

    /**
     * This runs after the transaction and only sets the message; it writes no data.
     */
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        final String preMsg = ResManager.loadKDString("撤销成功。", "SalaryAdjFileUnSubmitOp_0", "swc-hcdm-opplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
    }
}
