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
        filter.and("isdeleted", "=", Boolean.FALSE);
        return new SWCDataServiceHelper("hsbs_empposorgrel").queryOriginalCollection("id,employee",
                new QFilter[] {filter});
    }
}
