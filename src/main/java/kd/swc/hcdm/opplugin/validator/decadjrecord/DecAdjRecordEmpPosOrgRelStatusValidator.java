/*
 * Flags records whose linked employment relation no longer exists for the record's employee.
 * Employee ids from the whole batch go into one call to ApplyBillService, and the ids of the
 * relations it returns form a lookup set. Each record's empposorgrel id is then tested against
 * that set. A record whose relation id is missing from the set gets a message saying the entry was
 * withdrawn or the assignment abandoned.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.ApplyBillService;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 校验人员的任职经历是否已被撤回或废弃
 */
public class DecAdjRecordEmpPosOrgRelStatusValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        validateEmpPosOrgRelAbandon(dataEntities);
    }

    private void validateEmpPosOrgRelAbandon(ExtendedDataEntity[] dataEntities) {
        String errMsg = ResManager.loadKDString("该人员的入职被撤回或任职被废弃，请调整。",
                "DecAdjRecordEmpPosOrgRelStatusValidator_0", "swc-hcdm-opplugin", new Object[0]);
        // Collecting into a set removes duplicate employees, so a single query serves the whole
        // batch.
        Set<Long> employeeIdSet = Arrays.stream(dataEntities)
                .map(ext -> CommonHcdmBizHelper.tryGetIdFromDynamicObject(ext.getDataEntity(), "employee")).collect(Collectors.toSet());
        ApplyBillService applyBillService = new ApplyBillService();
        DynamicObjectCollection empPosOrgRelColl = applyBillService.getEmpPosOrgRelInfoByEmployeeId(employeeIdSet);
        // Only the relation ids are kept, because the loop below needs membership tests and
        // nothing else.
        Set<Long> empPosOrgRelIdSet = empPosOrgRelColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long empPosOrgRelId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity.getDataEntity(), "empposorgrel");
            //未关联任职经历的不校验
            if (empPosOrgRelId != 0 && !empPosOrgRelIdSet.contains(empPosOrgRelId)) {
                // This is a normal message; records with a relation id of 0 never reach it.
                addMessage(dataEntity, errMsg);
            }
        }
    }
}
