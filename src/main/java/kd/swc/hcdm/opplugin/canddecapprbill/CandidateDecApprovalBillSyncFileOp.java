/*
 * Generates push records for candidate salary applications. onPreparePropertys loads the id and
 * status fields, and CandidateSyncFileValidator checks each bill. At the end of the transaction,
 * doSaveSyncFileRecord looks up existing hcdm_appbillsyncrecord rows with bizentityname "3" for
 * the bill ids. Bills without a record are reloaded in full and get records saved under the
 * wfauditpass operation key; if every bill already has one, only the background detail sync task
 * is triggered.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.apprbillsyncrecord.ApplyBillSyncRecordServiceHelper;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateSyncFileValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪定调薪申请单 生成下推记录
 */
public class CandidateDecApprovalBillSyncFileOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CandidateDecApprovalBillSyncFileOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Set<String> fieldKeys = Sets.newHashSet("id", "billstatus", "synchstatus", "syncfilestatus");
        e.getFieldKeys().addAll(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CandidateSyncFileValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        doSaveSyncFileRecord(dataEntities);
    }

    private static void doSaveSyncFileRecord(DynamicObject[] dataEntities) {
        List<Long> billIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
        QFilter filter = new QFilter("bizentityname", "=", "3");
        filter.and("billid", "in", billIds);
        // Only billid is read from each existing record, which is enough to tell which bills
        // already have one.
        DynamicObject[] syncRecordDys = helper.queryOriginalArray("billid", filter.toArray());
        Set<Long> existRecordBillIds = Arrays.stream(syncRecordDys).map(syncRecordDy -> syncRecordDy.getLong("billid"))
                .collect(Collectors.toCollection(() -> new HashSet<>(10)));
        List<Long> needNewBillIds = new ArrayList<>(10);
        // Example: bills 1, 2 and 3, with a record existing only for 2, leave needNewBillIds as
        // [1, 3].
        for (Long billId : billIds) {
            if (!existRecordBillIds.contains(billId)) {
                needNewBillIds.add(billId);
            }
        }
        // When even one bill lacks a record, only new records are saved and the task is not
        // triggered here; the trigger, with a null argument, runs only when every bill already had
        // a record.
        if (!needNewBillIds.isEmpty()) {
            logger.info("需要生成下推记录 needNewBillIds.size = {}", needNewBillIds.size());
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hcdm_canddecapprbill");
            // The bills are queried again in full, because the operation itself loaded only the id
            // and three status fields.
            DynamicObject[] dataEntitiesDb = dataServiceHelper.query(needNewBillIds.toArray());
            //为尚无下推记录的单据生成下推记录
            ApplyBillSyncRecordServiceHelper.saveApplyBillSyncRecordForApplyBill(dataEntitiesDb, "wfauditpass",
                            "hcdm_canddecapprbill", "entryentity");
        } else {
            //已存在下推记录，重新触发后台任务
            ApplyBillCommonHelper.tryTrigDetailSyncTask(null);
        }
    }
}
