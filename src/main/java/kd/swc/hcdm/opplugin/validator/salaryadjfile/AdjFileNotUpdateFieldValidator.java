/*
 * Rejects changes to the employee, org, country or assignment of salary adjustment files that
 * already exist, unless the operation comes from the page. validate first collects the entities
 * with a non-zero id and hands them, with the protected field list, to
 * ModifyNotAllowedHelper.checkNotAllowedModifyField. It then walks every entity again and looks up
 * the returned per-id list of changed-field records. Each record is read through its
 * "unModifiedField" and "oldValue" keys and becomes a fatal error whose localized message shows
 * the entered and stored values.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.util.ModifyNotAllowedHelper;

/**
 * 薪酬档案不允许修改字段校验
 */
public class AdjFileNotUpdateFieldValidator extends AbstractValidator {

    /**
     * Order matters: the loop over this list reports employee before assignment, which lets an
     * employee error suppress the assignment error for the same entity.
     */
    private static final List<String> NOT_UPDATE_FIELD = Arrays
        .asList("employee", "org", "country", "assignment");

    @Override
    public void validate() {
        RefObject<String> refObject = new RefObject();
        this.getOption().tryGetVariableValue("operationSource", refObject);
        String operationSource = refObject.getValue();
        // Page-originated operations skip the whole check; any other source value continues to the
        // checks below.
        if (HRStringUtils.equals("operationSourcePage", operationSource)) {
            return;
        }

        // Only persisted entities, holding a non-zero id, are sent to the modification check,
        // because a new entity has no stored values to compare against.
        List<DynamicObject> updateDynamicObjects = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 新增不提示
            if (dynamicObject.getLong("id") != 0) {
                updateDynamicObjects.add(dynamicObject);
            }
        }

        //添加错误提示信息
        String employeeModifyErrorMessage = ResManager.loadKDString("所填写的档案编号”{0}”不属于该人员，请调整。",
            "AdjFileNotUpdateFieldValidator_1", "swc-hcdm-opplugin");
        String orgModifyErrorMessage = ResManager.loadKDString(
            "所填写的薪酬管理组织”{0}”与该人员档案对应的薪酬管理组织”{1}”不一致，请确认并调整。",
            "AdjFileNotUpdateFieldValidator_2", "swc-hcdm-opplugin");
        String countryModifyErrorMessage = ResManager.loadKDString(
            "所填写的薪酬管理属地”{0}”与该人员档案对应的薪酬管理属地”{1}”不一致，请确认并调整。",
            "AdjFileNotUpdateFieldValidator_3", "swc-hcdm-opplugin");
        String empposorgrelModifyErrorMessage = ResManager.loadKDString(
                "所填写的任职编号”{0}”关联的组织分配号”{1}”与系统中已存在档案的组织分配号”{2}”不一致，若需新增请勿填写档案编号，若需更新则需确保所填写任职编号对应的组织分配号与系统中需更新档案的组织分配号一致，请确认并调整。",
                "AdjFileNotUpdateFieldValidator_4", "swc-hcdm-opplugin");

        // The result is keyed by entity id; each value lists the protected fields whose stored
        // value differs, as maps holding "unModifiedField" and "oldValue".
        Map<Long, List<Map<String, Object>>> errEntityFields = ModifyNotAllowedHelper
            .checkNotAllowedModifyField(updateDynamicObjects, NOT_UPDATE_FIELD);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            List<Map<String, Object>> notAllowedModifyFields = errEntityFields
                .get(dynamicObject.getLong("id"));

            // Entities with no recorded changes produce no message; this includes the new
            // entities, which were never sent to the check.
            if (null == notAllowedModifyFields) {
                continue;
            }

            // Set once an employee error is added, so the assignment message, which assumes the
            // same person, is not shown on top of it.
            boolean employeeErrorAdded = false;

            // Indexes the records by field name so they are reported in NOT_UPDATE_FIELD order;
            // Collectors.toMap throws IllegalStateException if two records name the same field.
            Map<String, Map<String, Object>> notAllowedModifyByField = notAllowedModifyFields.stream()
                .collect(Collectors.toMap(
                    notAllowedModifyField -> (String) notAllowedModifyField.get("unModifiedField"),
                    notAllowedModifyField -> notAllowedModifyField));

            for (String field : NOT_UPDATE_FIELD) {
                Map<String, Object> notAllowedModify = notAllowedModifyByField.get(field);
                if (null == notAllowedModify) {
                    continue;
                }

                String unModifiedField = (String) notAllowedModify.get("unModifiedField");
                Object oldValue = notAllowedModify.get("oldValue");

                switch (unModifiedField) {
                    case "employee":
                        // 人员不允许修改
                        employeeErrorAdded = true;
                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(employeeModifyErrorMessage,
                                dynamicObject.getString("number")));
                        break;
                    case "org":
                        // 薪酬管理组织不允许修改
                        String orgName = "";
                        // oldValue is read as the stored referenced object; when it is absent, the
                        // stored name in the message is left empty.
                        if (null != oldValue) {
                            orgName = ((DynamicObject) oldValue).getString("name");
                        }
                        // The message puts the entered name from "org.name" next to the stored
                        // name, for example entered "A" against stored "B".
                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(orgModifyErrorMessage,
                                dynamicObject.getString(String.format("%s.name", field)), orgName));
                        break;
                    case "country":
                        // 薪酬管理属地
                        String countryName = "";
                        if (null != oldValue) {
                            countryName = ((DynamicObject) oldValue).getString("name");
                        }
                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(countryModifyErrorMessage,
                                dynamicObject.getString(String.format("%s.name", field)), countryName));
                        break;
                    case "assignment":
                        String assignmentNumber = "";
                        if (null != oldValue) {
                            assignmentNumber = ((DynamicObject) oldValue).getString("number");
                        }
                        // For example, if both employee and assignment changed, only the employee
                        // message is raised, because employee is checked first.
                        if (!employeeErrorAdded) {
                            // Arguments are the entered empposorgrel number, the assignment number
                            // on the entity, and the stored assignment number.
                            this.addFatalErrorMessage(dataEntity, MessageFormat.format(empposorgrelModifyErrorMessage,
                                    dynamicObject.getString(String.format("%s.number", "empposorgrel")),
                                    dynamicObject.getString(String.format("%s.number", field)), assignmentNumber));
                        }
                        break;
                }
            }
        }
    }
}
