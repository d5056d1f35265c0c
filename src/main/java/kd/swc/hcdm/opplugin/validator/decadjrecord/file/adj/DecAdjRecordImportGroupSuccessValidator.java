/*
 * Enforces all-or-none saving per employee on import, using the errors recorded earlier in the
 * same validation context. A first pass collects the employees of records that already failed. A
 * second pass adds a fatal error to every other record of those employees. For example, if rows A
 * and B belong to employee 7 and A failed, B is also failed; row C of employee 8 is unaffected.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.file.adj;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class DecAdjRecordImportGroupSuccessValidator extends SWCDataBaseValidator {

    private final Log logger = LogFactory.getLog(DecAdjRecordImportGroupSuccessValidator.class);

    @Override
    public void validate() {
        // Holds the primary keys of records that validators run earlier in this context have
        // already failed. This validator therefore has to run after them.
        Set<Object> errorPkIds = getValidateContext().getValidateResults().getErrorPkIds();
        // With no earlier failures, no group can be partly broken, so every record may be saved.
        if(CollectionUtils.isEmpty(errorPkIds)){
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> errorEmployeeIdSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity entity : dataEntities){
            DynamicObject row = entity.getDataEntity();
            Object id = row.get("id");
            //保存失败的行
            if(errorPkIds.contains(id)){
                errorEmployeeIdSet.add(row.getLong("employee.id"));
            }
        }

        // Failed rows were found, but none yielded an employee to match against.
        if(CollectionUtils.isEmpty(errorEmployeeIdSet)){
            return;
        }

        for(ExtendedDataEntity entity : dataEntities){
            DynamicObject row = entity.getDataEntity();
            Object id = row.get("id");
            //保存成功的行，与失败的行同一个人，则提示：数据存在错误，保存失败
            if(!errorPkIds.contains(id)){
                long employeeId = row.getLong("employee.id");
                if(errorEmployeeIdSet.contains(employeeId)){
                    // A fatal error is used so the record fails even though its own checks passed.
                    addFatalErrorMessage(entity,ResManager.loadKDString("校验成功，保存失败，与之关联的数据行存在错误数据。",
                            "DecAdjRecordImportGroupSuccessValidator_0",
                            "swc-hcdm-opplugin", new Object[0]));
                }
            }
        }

    }

}
