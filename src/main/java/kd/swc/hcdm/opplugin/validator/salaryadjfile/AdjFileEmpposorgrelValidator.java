/*
 * Checks that each salary-adjustment file still points at a usable employee and a usable
 * empposorgrel record. validate gathers both ids from every entity in one pass, then runs two
 * independent checks, each issuing a single query for the whole batch. Employees marked deleted
 * raise a non-fatal error naming the current operation. Empposorgrel ids missing from the
 * valid-record query raise a fatal error.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 校验任职
 */
public class AdjFileEmpposorgrelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Both lists keep one entry per entity in batch order, duplicates included, and the in
        // filters accept repeated ids.
        ArrayList<Long> employeeIdList = new ArrayList<>();
        List<Long> empposorgrelIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            employeeIdList.add(dataEntity.getDataEntity().getLong("employee.id"));
            empposorgrelIdList.add(dataEntity.getDataEntity().getLong("empposorgrel.id"));
        }

        // 校验人员入职是否已撤回
        validateEmployeeHr(dataEntities, employeeIdList);

        // 校验任职是否有效
        validateEmpPosOrg(dataEntities, empposorgrelIdList);
    }

    private void validateEmployeeHr(ExtendedDataEntity[] dataEntities, List<Long> employeeIdList) {
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hsbs_employee");
        QFilter idFilter = new QFilter("id", "in", employeeIdList);
        // Only employees whose isdeleted flag is 1 come back, so the resulting set holds just the
        // employees whose hire was withdrawn.
        idFilter.and("isdeleted", "=", "1");
        DynamicObject[] employeeObjs = employeeHelper.query(new QFilter[] {idFilter});
        Set<Long> abandonEmployeeIds = Arrays.stream(employeeObjs).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String msg = ResManager.loadKDString("该人员的入职已被撤回，不允许{0}档案。",
            "AdjFileEmpposorgrelValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String opName = getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            Long personId = adjFile.getLong("employee.id");
            if (abandonEmployeeIds.contains(personId)) {
                // Unlike the fatal calls elsewhere, addErrorMessage records this as an ordinary
                // error. The {0} placeholder is filled with the operation name.
                this.addErrorMessage(dataEntity, MessageFormat.format(msg, opName));
            }
        }
    }

    private void validateEmpPosOrg(ExtendedDataEntity[] dataEntities, List<Long> empposorgrelIdList) {
        SWCDataServiceHelper empPosOrgRelHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter depEmpIdFilter = new QFilter("id", "in", empposorgrelIdList);
        // 查询任职处于有效的
        QFilter validateFilter = EmployeeHelper.getEmpposValidateFilter();

        // Only the id field is selected, because membership is all the loop below needs. Ids
        // absent from the result are those not matched by the validity filter.
        DynamicObject[] empPosOrgs = empPosOrgRelHelper.query("id", new QFilter[] {depEmpIdFilter, validateFilter});
        List<Long> validEmpposorgrelIds = Arrays.stream(empPosOrgs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 档案关联的任职已废弃，请调整。
        String errorMsg = ResManager.loadKDString("档案关联的任职已废弃，请调整。",
            "AdjFileEmpposorgrelValidator_1", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            long empposorgrelId = adjFile.getLong("empposorgrel.id");
            // An id of 0 means no empposorgrel is set, and this check skips such records. Any
            // other id not returned by the query gets the fatal message.
            if ((empposorgrelId != 0L) && !validEmpposorgrelIds.contains(empposorgrelId)) {
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
