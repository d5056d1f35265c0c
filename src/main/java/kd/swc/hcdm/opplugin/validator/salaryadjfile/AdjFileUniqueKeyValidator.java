/*
 * Stops saving salary adjustment files whose unique key, computed by
 * SalaryAdjFileServiceHelper.getUniqueKey, repeats within the batch or among stored files. On save
 * only, repeatCurrentBatch keeps the first entity for each key and reports the rest.
 * getNewAdjFiles narrows the kept entities to those not loaded from the database.
 * validatorUniqueKey then asks SalaryAdjFileServiceHelper.isExistAdjFile for stored files by key
 * and reports each hit. The message text depends on the "operationSource" option, which is read
 * separately in repeatCurrentBatch and in matchErrorMessageByOperationSource.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;

/**
 * @Description 组织分配号不能存在重复校验
 */
public class AdjFileUniqueKeyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Every other operation passes without a check.
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }

        // The in-batch pass runs first, so a key repeated in the batch is compared with stored
        // files only once, through its first entity.
        List<ExtendedDataEntity> passedAdjFiles = repeatCurrentBatch();
        List<ExtendedDataEntity> newAdjFiles = getNewAdjFiles(passedAdjFiles);
        validatorUniqueKey(newAdjFiles);
    }

    private void validatorUniqueKey(List<ExtendedDataEntity> newAdjFiles) {
        String errorMsg = ResManager.loadKDString("{0}（{1}）：组织分配在当前薪酬管理组织和管理属地下已存在档案{2}。",
            "AdjFileUniqueKeyValidator_0", "swc-hcdm-opplugin");

        // An empty list skips the stored-file lookup entirely.
        if (newAdjFiles.size() == 0) {
            return;
        }

        List<DynamicObject> adjFiles = newAdjFiles.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The returned map is keyed by the same unique key, so each entity looks up its own key.
        Map<String, DynamicObject> existAdjFileMap = SalaryAdjFileServiceHelper.isExistAdjFile(adjFiles);
        for (ExtendedDataEntity dataEntity : newAdjFiles) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            String uniqueKey = SalaryAdjFileServiceHelper.getUniqueKey(adjFile);
            DynamicObject existAdjFile = existAdjFileMap.get(uniqueKey);

            // The message arguments are the employee number and name of the entity being saved,
            // and the number of the stored file that already holds the key.
            if (existAdjFile != null) {
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg,
                    adjFile.getString("employee.empnumber"),
                    adjFile.getString("employee.name"), existAdjFile.getString("number")));
            }
        }
    }

    private List<ExtendedDataEntity> getNewAdjFiles(List<ExtendedDataEntity> passedAdjFiles) {
        List<ExtendedDataEntity> newAdjFiles = new ArrayList<>(passedAdjFiles.size());
        for (ExtendedDataEntity passedAdjFile : passedAdjFiles) {
            DynamicObject dynamicObject = passedAdjFile.getDataEntity();
            // Entities loaded from the database are left out, so updating an existing file is
            // never compared against stored files, itself included.
            if (!dynamicObject.getDataEntityState().getFromDatabase()) {
                newAdjFiles.add(passedAdjFile);
            }
        }
        return newAdjFiles;
    }

    /**
     * 当前批次重复数据校验
     *
     * @return 通过校验的薪酬档案
     */
    private List<ExtendedDataEntity> repeatCurrentBatch() {
        // Example: for keys K1, K2 and K1 in that order, the first two entities are returned and
        // the third gets a fatal error.
        String errorMsg = matchErrorMessageByOperationSource();
        List<ExtendedDataEntity> passedAdjFiles = new ArrayList<>(dataEntities.length);

        // 当前批次重复，首条数据通过，其余数据提示错误
        // 重复键
        Set<String> repeatKeys = new HashSet<>(dataEntities.length);

        RefObject<String> refObject = new RefObject();
        this.getOption().tryGetVariableValue("operationSource", refObject);
        String operationSource = refObject.getValue();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            String uniqueKey = SalaryAdjFileServiceHelper.getUniqueKey(adjFile);
            // Set.add returns false for a key already seen, which marks the later entity as the
            // repeat.
            if (repeatKeys.add(uniqueKey)) {
                passedAdjFiles.add(dataEntity);
            } else {
                // Reported entities stay out of the returned list, so they are not checked against
                // stored files as well.
                this.addFatalErrorMessage(dataEntity, buildErrorMessage(adjFile, errorMsg, operationSource));
            }
        }
        return passedAdjFiles;
    }

    private String buildErrorMessage(DynamicObject adjFile, String errorMsg, String operationSource) {
        // The page message has three placeholders and is given the entity's own file number; the
        // import and interface messages take only the employee number and name.
        if (HRStringUtils.equals("operationSourcePage", operationSource)) {
            return MessageFormat.format(errorMsg, adjFile.getString("employee.empnumber"),
                    adjFile.getString("employee.name"), adjFile.getString("number"));
        }
        if (HRStringUtils.equals("operationSourceImport", operationSource)) {
            return MessageFormat.format(errorMsg, adjFile.getString("employee.empnumber"),
                    adjFile.getString("employee.name"));
        }
        if (HRStringUtils.equals("operationSourceInterface", operationSource)) {
            return MessageFormat.format(errorMsg, adjFile.getString("employee.empnumber"),
                    adjFile.getString("employee.name"));
        }
        // An unrecognized source yields this fixed text as the message itself;
        // matchErrorMessageByOperationSource returns the same text, which has no placeholders.
        return "unknow operation source";
    }

    private String matchErrorMessageByOperationSource() {
        RefObject<String> refObject = new RefObject();
        this.getOption().tryGetVariableValue("operationSource", refObject);
        String operationSource = refObject.getValue();

        if (HRStringUtils.equals("operationSourcePage", operationSource)) {
            return ResManager.loadKDString("{0}（{1}）：组织分配在当前薪酬管理组织和管理属地下已存在档案{2}。",
                "AdjFileUniqueKeyValidator_0", "swc-hcdm-opplugin");
        }
        if (HRStringUtils.equals("operationSourceImport", operationSource)) {
            return ResManager.loadKDString("{0}（{1}）：该人员在导入模板中存在重复数据，请调整。",
                "AdjFileUniqueKeyValidator_1", "swc-hcdm-opplugin");
        }
        if (HRStringUtils.equals("operationSourceInterface", operationSource)) {
            return ResManager.loadKDString("{0}（{1}）：该人员在入参数据中存在重复数据，请调整。",
                "AdjFileUniqueKeyValidator_2", "swc-hcdm-opplugin");
        }

        return "unknow operation source";
    }
}
