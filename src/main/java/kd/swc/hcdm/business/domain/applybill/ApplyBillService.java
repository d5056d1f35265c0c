/*
 * Reads employees' assignment records from hsbs_empposorgrel, and the assignment record linked to
 * each adjustment file version.
 */
package kd.swc.hcdm.business.domain.applybill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单服务：人员任职信息
 */
public class ApplyBillService {

    /**
     * 员工当前有效的任职经历（未删除、未撤回、未废弃）
     */
    public DynamicObjectCollection getEmpPosOrgRelInfoByEmployeeId(Set<Long> employeeIds) {
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // Besides the employee, only the isdeleted flag is filtered.
        filter.and("isdeleted", "=", Boolean.FALSE);
        // Rows are sorted newest first by createtime, so each employee's first row is the most
        // recently created one.
        return new SWCDataServiceHelper("hsbs_empposorgrel").queryOriginalCollection(
                "id,employee,assignment,adminorg,position,job,company", new QFilter[] {filter}, "createtime desc");
    }

    /**
     * 定调薪档案版本关联的任职经历，每个版本一行
     */
    public DynamicObjectCollection getEmpPosOrgRelInfoByAdjFilevId(Set<Long> adjFileVIds) {
        // Rows are sorted by version id.
        return new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalCollection("id,empposorgrel",
                new QFilter[] {new QFilter("id", "in", adjFileVIds)}, "id");
    }
}
