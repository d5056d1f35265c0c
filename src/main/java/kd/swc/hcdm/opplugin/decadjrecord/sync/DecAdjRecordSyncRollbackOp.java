/*
 * Deletes the change records whose ids match the operation's data entities, as the rollback of a
 * sync. After the transaction ends, it reloads those records from hcdm_decadjrecord by primary
 * key, runs the delete operation on them with permission checks skipped, and merges the result
 * into this operation's result.
 */
package kd.swc.hcdm.opplugin.decadjrecord.sync;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 变动记录同步数据回滚，删除对应的变动记录
 */

public final class DecAdjRecordSyncRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch deletes nothing.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", pkIds);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hcdm_decadjrecord");
        // Only ids still present in hcdm_decadjrecord are loaded, so ids that are already gone are
        // never passed to delete.
        DynamicObject[] records = recordHelper.loadDynamicObjectArray(new QFilter[] { filter });

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationResult operationResult = opImpl.localInvokeOperation("delete", records, operateOption);
        this.getOperationResult().mergeOperateResult(operationResult);
    }
}
