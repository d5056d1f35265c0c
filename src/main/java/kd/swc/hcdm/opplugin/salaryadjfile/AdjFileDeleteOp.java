/*
 * Plug-in for the delete operation on salary adjustment file bills. It loads extra fields, adds a
 * delete validator and recomputes person certificates for the affected employees when the
 * transaction begins. When the transaction ends, it returns the numbers of deleted rows whose
 * status is "A" to the code rule for reuse. The status and number fields loaded in
 * onPreparePropertys are what the end-of-transaction step reads, so the recycling depends on them.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬定调薪服务模块：薪酬定薪档案单据的删除
 */
public final class AdjFileDeleteOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(AdjFileDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto every data entity, so the later hooks can read status,
        // number and employee.id without another query.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("number");
        fieldKeys.add("employee.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 检查用户删除的数据是否合法
        args.addValidator(new AdjFileDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Builds one employee id per selected row, in row order, keeping duplicates when two rows
        // share an employee, and passes the list to the certificate recalculation as the
        // transaction begins.
        List<Long> pIds = Arrays.stream(args.getDataEntities()).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] selectedRows = args.getDataEntities();
        // A null array ends the hook; an empty array also does nothing, because no row reaches the
        // status check.
        if (selectedRows == null) {
            return;
        }
        ArrayList<Long> idDelList = new ArrayList<>();
        ArrayList<DynamicObject> delDyList = new ArrayList<>();
        for (DynamicObject selectedRow : selectedRows) {
            // Only rows with status "A" have their numbers recycled, and rows in any other status
            // are ignored. idDelList and delDyList always grow together, so a non-empty idDelList
            // means delDyList has the same rows.
            if ("A".equals(selectedRow.getString("status"))) {
                idDelList.add(selectedRow.getLong("id"));
                delDyList.add(selectedRow);
            }
        }
        // The code rule is called only when at least one row qualified.
        if (!idDelList.isEmpty()) {
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
            DynamicObject[] dataInfo = new DynamicObject[delDyList.size()];
            String[] numbers = new String[delDyList.size()];
            for (int i = 0; i < delDyList.size(); i++) {
                DynamicObject fileDy = delDyList.get(i);
                // Each recycled entry is a fresh empty hcdm_adjfileinfo object carrying only
                // employee and number, and numbers[i] matches dataInfo[i]. Example: two qualifying
                // rows numbered N1 and N2 give two objects and numbers {N1, N2}.
                DynamicObject recycleFile = fileHelper.generateEmptyDynamicObject();
                recycleFile.set("employee", fileDy.getDynamicObject("employee"));
                recycleFile.set("number", fileDy.getString("number"));
                dataInfo[i] = recycleFile;
                numbers[i] = fileDy.getString("number");
            }
            // 回收已删除档案的编号
            CodeRuleServiceHelper.recycleBatchNumber("hcdm_adjfileinfo", dataInfo, null, numbers);
        }


    }

}
