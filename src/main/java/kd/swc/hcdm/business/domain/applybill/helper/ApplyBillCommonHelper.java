package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单通用方法
 */
public final class ApplyBillCommonHelper {

    private ApplyBillCommonHelper() {
    }

    /**
     * 明细行未填调薪原因时，取单据头的调薪原因
     */
    public static void fillEntryDefaultSalaryAdjRsn(DynamicObject bill) {
        DynamicObject salaryAdjRsn = bill.getDynamicObject("salaryadjrsn");
        if (salaryAdjRsn == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("applybillent")) {
            if (entry.getDynamicObject("entsalaryadjrsn") == null) {
                entry.set("entsalaryadjrsn", salaryAdjRsn);
            }
        }
    }

    /**
     * 本次调薪人数：明细中不同员工的个数
     */
    public static int calTotalPerson(DynamicObject bill) {
        Set<Long> employeeIds = new HashSet<>(16);
        for (DynamicObject entry : bill.getDynamicObjectCollection("applybillent")) {
            long employeeId = entry.getLong("employee.id");
            if (employeeId != 0L) {
                employeeIds.add(employeeId);
            }
        }
        return employeeIds.size();
    }

    /**
     * 薪酬体系版本及其分录的薪酬标准表，每个分录一行（id, entryentity.salarystandard.id）
     */
    public static DynamicObject[] getStdScmInfo(Set<Long> stdScmIds) {
        Set<Long> ids = stdScmIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray("id,entryentity.salarystandard.id",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 薪酬标准表包含的定调薪项目
     *
     * @return key为薪酬标准表id，value为定调薪项目id
     */
    public static Map<Long, Set<Long>> getStdTabToStdItemMap(Set<Long> stdTableIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Set<Long> ids = stdTableIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new SWCDataServiceHelper("hcdm_salarystandard").queryOriginalArray(
            "id,salarystditem.salaryitem.id", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            Set<Long> itemIds = result.computeIfAbsent(row.getLong("id"), key -> new HashSet<>(16));
            long itemId = row.getLong("salarystditem.salaryitem.id");
            if (itemId != 0L) {
                itemIds.add(itemId);
            }
        }
        return result;
    }
}
