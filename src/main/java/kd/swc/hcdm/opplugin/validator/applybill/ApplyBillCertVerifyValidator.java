/*
 * Verifies the certificates of adjustment files referenced by bill entries. The first pass
 * gathers, across all bills, the IDs of files whose status is "C" into one set and sends them in a
 * single helper call for the application bill save scene. The second pass walks every entry of
 * every bill, adds any returned message for the entry's file as a fatal error, and records the
 * entry ID as failed in the map passed to the constructor.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description 调整档案引用，证件核验校验
 */

public class ApplyBillCertVerifyValidator extends ApplyBillBaseValidator {
    /**
     * Map of bill ID to failed entry IDs. It is supplied and owned by the caller, and this
     * validator adds to it.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap;


    public ApplyBillCertVerifyValidator(Map<Long, Set<Long>> applyBillEntryValidateMap) {
        this.applyBillEntryValidateMap = applyBillEntryValidateMap;
    }
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length < 1){
            return;
        }
        Set<Long> adjFileBoidSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("applybillent");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // 只收集状态为 C的数据
            List<Long> statusCFileIds = entryEntity.stream()
                    .filter(item -> "C".equalsIgnoreCase(item.getString("adjfile.status"))).map(item -> item.getLong("adjfile.id")).collect(Collectors.toList());
            adjFileBoidSet.addAll(statusCFileIds);

        }

        // 证件核验，返回档案ID对应的错误信息
        Map<Long, String> fileCertVerifyResult = AdjFileCertCommonHelper.verifyExistFileWithMsgMap(new ArrayList<>(adjFileBoidSet), AdjFileCertSceneEnum.HCDM_APPLYBILL_SAVE_VALIDATE);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long billId = entity.getLong("id");
            // computeIfAbsent runs before the empty-entry check, so every bill gets a set in the
            // shared map even if it has no entries or errors.
            Set<Long> errorIds = applyBillEntryValidateMap.computeIfAbsent(billId, item -> new HashSet<>(16));
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("applybillent");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                long adjFileId = entry.getLong("adjfile.id");
                String msg = fileCertVerifyResult.get(adjFileId);
                // The message is added once per entry, so two entries that reference the same
                // failing file report it twice.
                if (!SWCStringUtils.isEmpty(msg)) {
                    addFatalErrorMessage(dataEntity, msg);
                    errorIds.add(entry.getLong("id"));
                }
            }
        }

    }
}
