/*
 * Rolls back synced salary adjustment files. It abandons the current version of every file that
 * shares a boid with the submitted entities, reports failures against the submitted entities, and
 * then deletes the temporary sync records tied to boids that were abandoned successfully. All
 * versions under the boids are loaded first, so their adjustment records are found even when they
 * belong to non-current versions.
 */
package kd.swc.hcdm.opplugin.salaryadjfile.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hcdm.business.domain.decadjrecord.AdjFileAndRecordCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬调薪档案同步回滚操作插件
 */
public final class SalaryAdjFileSyncRollbackOp extends AbstractOperationServicePlugIn {

    private static final String HRDM_0DECADJRECORDSYNC = "hrdm_0decadjrecordsync";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // Groups the submitted files by boid so that an error reported on a current version can be
        // attached to every submitted file with that boid.
        Map<Long, List<DynamicObject>> boidFilesMap = Arrays.stream(dataEntities)
            .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));

        // 只废弃最新版
        Set<Long> boids = Arrays.stream(dataEntities)
            .map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        SWCDataServiceHelper fileHelper =
            new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("boid", "in", boids);
        // Loads every version under the boids, current or not. Only current versions are
        // abandoned, but all ids are used to find adjustment records.
        DynamicObject[] allFiles = fileHelper.loadDynamicObjectArray(new QFilter[] {filter});
        List<Long> fileIds = new ArrayList<>(allFiles.length);
        List<DynamicObject> currFiles = new ArrayList<>(dataEntities.length);
        // Maps each current version's id to its boid. It is used both to route error messages and
        // to turn the successful ids back into boids.
        Map<Long, Long> currIdBoMap = new HashMap<>(dataEntities.length);
        for (DynamicObject file : allFiles) {
            if (file.getBoolean("iscurrentversion")) {
                currFiles.add(file);
                currIdBoMap.put(file.getLong("id"),
                    file.getLong("boid"));
            }
            fileIds.add(file.getLong("id"));
        }
        // 查询调薪记录
        SWCDataServiceHelper recordHelper =
            new SWCDataServiceHelper("hcdm_decadjrecord");
        QFilter fileFilter = new QFilter("adjfile", "in", fileIds);
        DynamicObject[] records = recordHelper.queryOriginalArray(
            "id,adjfile.id,adjfile.boid",
            new QFilter[] {fileFilter});
        // Record ids are grouped by the boid of their file, so records of every version of one
        // business object end up in one list.
        Map<Long, List<Long>> fileBoRecordIdsMap = Arrays.stream(records)
            .collect(Collectors.groupingBy(dy -> dy.getLong("adjfile.boid"),
                Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())));

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission",
            "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission",
            "true");
        OperationResult operationResult =
            opImpl.localInvokeOperation("abandon", currFiles.toArray(new DynamicObject[0]),
                operateOption);
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Without detailed infos, the general message is attached to every submitted file.
        // Otherwise each info's primary key is routed through currIdBoMap and boidFilesMap to the
        // files with that boid, and infos that cannot be routed are dropped.
        if (null != operationResult && !operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo =
                operationResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                for (DynamicObject file : dataEntities) {
                    this.getOperationResult().addErrorInfo(AdjFileAndRecordCommonHelper
                        .buildErrMessage(file, operationResult.getMessage()));
                }
            } else {
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    List<DynamicObject> subList =
                        boidFilesMap.get(currIdBoMap.get(operateInfo.getPkValue()));
                    if (CollectionUtils.isNotEmpty(subList)) {
                        subList.forEach(file -> this.getOperationResult()
                            .addErrorInfo(AdjFileAndRecordCommonHelper.buildErrMessage(file,
                                operateInfo.getMessage())));
                    }
                }
            }
        }
        // If nothing was abandoned, nothing is deleted from the temporary table.
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }

        // 删除临时调薪记录表中的数据
        List<Long> successBoIds =
            currIdBoMap.entrySet().stream().filter(entry -> successPkIds.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        List<Long> recordIds = new ArrayList<>(records.length);
        fileBoRecordIdsMap.entrySet().forEach(entry -> {
            if (successBoIds.contains(entry.getKey())) {
                recordIds.addAll(entry.getValue());
            }
        });
        if (CollectionUtils.isNotEmpty(recordIds)) {
            SWCDataServiceHelper tempRecordHelper =
                new SWCDataServiceHelper(HRDM_0DECADJRECORDSYNC);
            // Rows in the temporary table are matched by hrdmbizid, which holds the adjustment
            // record id.
            QFilter deleteFilter = new QFilter("hrdmbizid", "in", recordIds);
            tempRecordHelper.deleteByFilter(new QFilter[] {deleteFilter});
        }
    }

}
