/*
 * Saves each incoming file map on its own. The row's id selects a stored file to change, or else a
 * new empty one; matching fields are copied onto it, and the sync save operation runs in a new
 * transaction for each row. Results are collected per row in input order, so one row's failure
 * does not stop the others.
 */
package kd.swc.hcdm.business.application.sdkservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 调薪档案保存服务：每个档案经调薪档案的同步保存操作处理（开启审核时保存为暂存，否则保存为已审核）；
 * 仅校验时同步保存所做的一切都回滚
 */
public class AdjFileInfoSpiServiceImpl implements IAdjFileInfoSpiService {

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> saveAdjFile(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        // Unchecked cast: data must be a list of maps, or a ClassCastException follows.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) param.get("data");
        // Missing or empty data is the only case reported as overall failure; otherwise success is
        // TRUE even when every row fails.
        if (rows == null || rows.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("没有需要保存的档案。", "AdjFileInfoSpiServiceImpl_0",
                "swc-hcdm-business"));
            return result;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ADJ_FILE);
        String opKey = HRBaseDataConfigUtil.getAudit(ADJ_FILE) ? "save4sync" : "saveafteraudit4sync";
        // String.valueOf makes both Boolean.TRUE and the string "true" count; any other value,
        // null included, saves for real.
        boolean onlyValidate = "true".equals(String.valueOf(param.get("onlyvalidate")));
        List<Map<String, Object>> resultRows = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A missing id means a new file; a present id must be a Number, or a
            // ClassCastException follows.
            long fileId = row.get("id") == null ? 0L : ((Number) row.get("id")).longValue();
            // An id that matches no stored file is also handled as a new file.
            DynamicObject[] stored = fileId == 0L ? new DynamicObject[0] : helper.query(new Object[] {fileId});
            boolean isNew = stored.length == 0;
            DynamicObject file = isNew ? helper.generateEmptyDynamicObject() : stored[0];
            row.forEach((key, value) -> {
                // Keys starting with "_", such as _uniquecode, belong to the caller, id is never
                // overwritten, and keys that are not properties of the entity are dropped without
                // notice.
                if (!key.startsWith("_") && !"id".equals(key) && file.getDataEntityType().getProperties().get(key) != null) {
                    file.set(key, value);
                }
            });
            OperationResult opResult;
            // requiresNew gives each row its own transaction, apart from the caller's and from the
            // other rows'.
            try (TXHandle tx = TX.requiresNew()) {
                opResult = new OperationServiceImpl().localInvokeOperation(opKey, new DynamicObject[] {file},
                    OperateOption.create());
                if (onlyValidate) {
                    // Rollback is marked only after the operation has run, so its writes are
                    // discarded but its messages are kept.
                    tx.markRollback();
                }
            }
            Map<String, Object> resultRow = new HashMap<>(4);
            resultRow.put("_uniquecode", row.get("_uniquecode"));
            resultRow.put("success", opResult.isSuccess());
            resultRow.put("modifyOrNew", isNew ? "new" : "change");
            // All error and validation messages are joined with a full-width semicolon; the result
            // is an empty string when there are none.
            resultRow.put("message", opResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("；")));
            // Returned even in validate-only runs, whose writes were rolled back.
            resultRow.put("id", file.getPkValue());
            resultRows.add(resultRow);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", resultRows);
        return result;
    }
}
