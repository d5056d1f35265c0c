/*
 * Links approved bills to adjustment files in two ways. saveApplyBillSyncRecordForApplyBill turns
 * every detail row of the given bills into one sync record and saves the records through the
 * record entity's save operation. For candidate bills, transformAdjFileSaveParams copies header
 * fields into CandDecApprBillSyncFileParam objects. buildAdjFileSaveParams takes that output and
 * turns each item into a field map, adding employee and assignment ids looked up by employee
 * number.
 */
package kd.swc.hcdm.business.domain.apprbillsyncrecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hcdm.common.entity.canddecapprbill.CandDecApprBillSyncFileParam;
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
                // Each record starts from an empty object of the sync-record entity, so fields not
                // set here keep their defaults.
                DynamicObject record = helper.generateEmptyDynamicObject();
                record.set("billid", bill.getLong("id"));
                record.set("billno", bill.getString("billno"));
                record.set("bizentityname", bizEntityName);
                record.set("adjfile", entry.getLong("adjfile.id"));
                record.set("standarditem", entry.getLong("standarditem.id"));
                record.set("employee", entry.getLong("employee.id"));
                // Every record is created with this same syncstatus, the pending state described
                // in the method's Javadoc.
                record.set("syncstatus", "1");
                records.add(record);
            }
        }
        // When every bill's entry collection is empty, no records exist and no save operation is
        // invoked.
        if (records.isEmpty()) {
            return;
        }
        LOG.info("save sync records of {} by {}", billEntityNumber, operationKey);
        // The records go through the entity's save operation instead of a direct write, all in a
        // single call.
        new OperationServiceImpl().localInvokeOperation("save", records.toArray(new DynamicObject[0]),
            OperateOption.create());
    }

    /**
     * 候选人定薪申请单转为调薪档案保存参数
     */
    public static List<CandDecApprBillSyncFileParam> transformAdjFileSaveParams(List<DynamicObject> bills) {
        // One param is built per bill, in input order. The param's billId later becomes
        // _uniquecode in buildAdjFileSaveParams.
        List<CandDecApprBillSyncFileParam> params = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            CandDecApprBillSyncFileParam param = new CandDecApprBillSyncFileParam();
            param.setBillId(bill.getLong("id"));
            param.setAdjFileId(bill.getLong("adjfile.id"));
            param.setName(bill.getString("empname"));
            param.setEmpNumber(bill.getString("empnumber"));
            param.setOrgId(bill.getLong("org.id"));
            param.setCountryId(bill.getLong("country.id"));
            param.setSalaryStructureId(bill.getLong("salarystructure.id"));
            param.setStdScmId(bill.getLong("stdscm.id"));
            param.setBsed(bill.getDate("deceffectdate"));
            params.add(param);
        }
        return params;
    }

    /**
     * 调薪档案保存服务的数据包，人员及其任职按工号取，_uniquecode 为申请单id
     */
    public static List<Map<String, Object>> buildAdjFileSaveParams(List<CandDecApprBillSyncFileParam> params) {
        List<String> empNumbers = params.stream().map(CandDecApprBillSyncFileParam::getEmpNumber)
            .collect(Collectors.toList());
        // Employee ids are indexed by employee number. If several employees share a number, the
        // first row returned wins.
        Map<String, Long> employeeIds = Arrays.stream(new SWCDataServiceHelper("hsbs_employee").queryOriginalArray(
            "id,empnumber", new QFilter[] {new QFilter("empnumber", "in", empNumbers)}))
            .collect(Collectors.toMap(dy -> dy.getString("empnumber"), dy -> dy.getLong("id"), (o1, o2) -> o1));
        // Assignment relations are indexed by employee id. When an employee has several relations,
        // the first row is kept.
        Map<Long, DynamicObject> relations = Arrays.stream(new SWCDataServiceHelper("hsbs_empposorgrel")
            .queryOriginalArray("id,employee,assignment,adminorg,position,job",
                new QFilter[] {new QFilter("employee", "in", employeeIds.values())}))
            .collect(Collectors.toMap(dy -> dy.getLong("employee"), dy -> dy, (o1, o2) -> o1));
        List<Map<String, Object>> rows = new ArrayList<>(params.size());
        for (CandDecApprBillSyncFileParam param : params) {
            Map<String, Object> row = new HashMap<>(16);
            // The bill id, as a string, ties each row of the save package back to its source bill.
            row.put("_uniquecode", String.valueOf(param.getBillId()));
            row.put("id", param.getAdjFileId());
            row.put("name", param.getName());
            row.put("empnumber", param.getEmpNumber());
            row.put("org", param.getOrgId());
            row.put("country", param.getCountryId());
            row.put("salarystructure", param.getSalaryStructureId());
            row.put("stdscm", param.getStdScmId());
            row.put("bsed", param.getBsed());
            // An employee number with no matching employee leaves employee null. The relation
            // lookup then finds nothing, so the assignment fields are left out.
            Long employeeId = employeeIds.get(param.getEmpNumber());
            row.put("employee", employeeId);
            DynamicObject relation = relations.get(employeeId);
            if (relation != null) {
                row.put("empposorgrel", relation.getLong("id"));
                // The four organization-related ids are copied under the same key names they have
                // on the relation row.
                for (String key : new String[] {"assignment", "adminorg", "position", "job"}) {
                    row.put(key, relation.getLong(key));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
