package kd.swc.hcdm.business.domain.apprbillsyncrecord;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 审批通过的单据生成下推记录，由后台任务据此同步到调薪档案
 */
public final class ApplyBillSyncRecordServiceHelper {

    private static final Log LOG = LogFactory.getLog(ApplyBillSyncRecordServiceHelper.class);

    private ApplyBillSyncRecordServiceHelper() {
    }

    /**
     * 每条明细生成一条待下推记录，经下推记录的保存操作落库
     *
     * @param bills 审批通过的单据
     * @param operationKey 触发的操作
     * @param billEntityNumber 单据实体
     * @param entryKey 明细分录
     */
    public static void saveApplyBillSyncRecordForApplyBill(DynamicObject[] bills, String operationKey,
        String billEntityNumber, String entryKey) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // 1 定调薪申请单，3 候选人定薪审批单
        String bizEntityName = "hcdm_canddecapprbill".equals(billEntityNumber) ? "3" : "1";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject record = helper.generateEmptyDynamicObject();
                record.set("billid", bill.getLong("id"));
                record.set("billno", bill.getString("billno"));
                record.set("bizentityname", bizEntityName);
                record.set("adjfile", entry.getLong("adjfile.id"));
                record.set("standarditem", entry.getLong("standarditem.id"));
                record.set("employee", entry.getLong("employee.id"));
                record.set("syncstatus", "1");
                records.add(record);
            }
        }
        if (records.isEmpty()) {
            return;
        }
        LOG.info("save sync records of {} by {}", billEntityNumber, operationKey);
        new OperationServiceImpl().localInvokeOperation("save", records.toArray(new DynamicObject[0]),
            OperateOption.create());
    }
}
