/*
 * Checks that the fields of each salary-adjustment file agree with each other: date order,
 * employee group, country, and the pairing of salary structure and scheme. It also checks that the
 * empposorgrel, assignment and admin org all belong together. validate loads the shared lookups
 * once: the employee groups assigned to hcdm and the scheme ids for each salary structure. It then
 * runs every check on each entity independently, so one record can collect several fatal errors.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验不同字段之间的关系
 */
public class AdjFileFieldRelationValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 1.工资结构和薪酬体系- 需要查询工资结构和薪酬体系字段
        Set<Long> structIdSet = new HashSet<>(16);
        // All message templates use MessageFormat placeholders {0} and {1}, which are filled for
        // each entity in the loop below.
        String countryErrorMsg = ResManager.loadKDString("所填写的薪酬管理属地的国家/地区与薪酬结构“{0}”或薪酬体系“{1}”的国家/地区不匹配，请调整。",
            "AdjFileFieldRelationValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String notContainsErrorMsg = ResManager.loadKDString("所填写的薪酬体系“{0}”未包含薪酬结构“{1}”，请调整。",
            "AdjFileFieldRelationValidator_1", "swc-hcdm-opplugin", new Object[0]);
        String empposorgrelErrorMsg = ResManager.loadKDString("所填写的任职编号“{0}”不属于该人员，请调整。",
            "AdjFileFieldRelationValidator_7", "swc-hcdm-opplugin", new Object[0]);
        String assignmentErrorMsg = ResManager.loadKDString("所填写的组织分配号“{0}”不属于该人员，请调整。",
            "AdjFileFieldRelationValidator_8", "swc-hcdm-opplugin", new Object[0]);
        String assignmentEmpposorgrelErrorMsg = ResManager.loadKDString("所填写的组织分配号“{0}”与该人员任职“{1}”不匹配，请调整。",
                "AdjFileFieldRelationValidator_9", "swc-hcdm-opplugin", new Object[0]);
        String adminOrgErrorMsg = ResManager.loadKDString("所填写的行政组织“{0}”与关联任职中的行政组织“{1}”不一致，请调整。",
            "AdjFileFieldRelationValidator_2", "swc-hcdm-opplugin", new Object[0]);

        // The salary structure of every entity is collected first, so the structure-to-scheme map
        // can be fetched in one call.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long salaryStructureId = dynamicObject.getLong("salarystructure.id");
            structIdSet.add(salaryStructureId);
        }

        // 2.生效日不能大于失效日
        String bsedMsg = ResManager.loadKDString("生效日期不能大于失效日期。",
            "AdjFileFieldRelationValidator_6", "swc-hcdm-opplugin", new Object[0]);

        // 业务分类属性必须分配给薪酬管理
        List<Long> empGroupIds = (List<Long>)SWCMServiceUtils.invokeHRMPService("hbss",
            "IHBSSService", "getEmpgroupByAppNumber", new Object[] {"hcdm"});
        String errorMsg = ResManager.loadKDString("所填写的定调薪档案分组“{0}”业务分类不属于薪酬管理，请确认并调整。",
                "AdjFileFieldRelationValidator_5", "swc-hcdm-opplugin", new Object[0]);

        // Maps each structure id to the ids of the salary schemes that include it. A structure
        // absent from the map fails the containment check below.
        Map<Long, Set<Long>> structureIdAndStdscmIdMap =
            SalaryAdjFileHelper.getStdscmAllIdsBySalaryStructureIdsNoPerm(structIdSet);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date fileBsed = dynamicObject.getDate("bsed");
            Date fileBsled = dynamicObject.getDate("bsled");
            // A blank expiry date means the file is open-ended. It is replaced with the maximum
            // date, so it can never come before the effective date.
            if (fileBsled == null) {
                // 将空值设置为最大值
                fileBsled = SWCDateTimeUtils.getMaxBsled();
            }
            // 生效日期不能大于失效日期
            if (fileBsed.compareTo(fileBsled) > 0) {
                this.addFatalErrorMessage(dataEntity, bsedMsg);
            }

            long empGroupId = dynamicObject.getLong("empgroup.id");
            // An empty or missing group list from the service fails every record, not only the
            // records with unknown groups.
            if (CollectionUtils.isEmpty(empGroupIds) || (!empGroupIds.contains(empGroupId))) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg,
                    dynamicObject.getString("empgroup.name")));
            }

            Long salaryStructureId = dynamicObject.getLong("salarystructure.id");
            // The file's country must equal both the structure's country and the scheme's country.
            // Either mismatch gives a single message that names both.
            Long countryId = dynamicObject.getLong("country.id");
            // 薪酬管理属地的国家地区必须与薪酬结构和薪酬体系的国家地区一致
            if (!countryId.equals(dynamicObject.getLong("salarystructure.country.id"))
                || !countryId.equals(dynamicObject.getLong("stdscm.country.id"))) {
                // Empty names are passed as blank text so that MessageFormat does not print null
                // into the message.
                this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(countryErrorMsg, (HRStringUtils.isEmpty(dynamicObject.getString("salarystructure.name"))
                            ? ""
                            : dynamicObject.getString("salarystructure.name")),
                        (HRStringUtils.isEmpty(dynamicObject.getString("stdscm.name")) ? ""
                            : dynamicObject.getString("stdscm.name"))));
            }
            Long stdScmId = dynamicObject.getLong("stdscm.id");
            Set<Long> stdScmIds = structureIdAndStdscmIdMap.get(salaryStructureId);
            // The chosen scheme must be among those linked to the chosen structure. The message
            // lists the scheme first and the structure second, matching the template's order.
            if (CollectionUtils.isEmpty(stdScmIds) || (!stdScmIds.contains(stdScmId))) {
                this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(notContainsErrorMsg, (HRStringUtils.isEmpty(dynamicObject.getString("stdscm.name"))
                            ? ""
                            : dynamicObject.getString("stdscm.name")),
                        (HRStringUtils.isEmpty(dynamicObject.getString("salarystructure.name")) ? ""
                            : dynamicObject.getString("salarystructure.name"))));
            }

            // Steps 3 and 4 treat a missing reference the same way as a reference owned by another
            // employee, and both report the entered number.
            long employeeId = dynamicObject.getLong("employee.id");
            // 3.任职必须属于当前人员
            if (dynamicObject.getDynamicObject("empposorgrel") == null || employeeId != dynamicObject.getLong("empposorgrel.employee.id")) {
                this.addFatalErrorMessage(dataEntity,
                        MessageFormat.format(empposorgrelErrorMsg, dynamicObject.getString("empposorgrel.number")));
            }

            // 4.组织分配必须属于当前人员
            if (dynamicObject.getDynamicObject("assignment") == null || employeeId != dynamicObject.getLong("assignment.employee.id")) {
                this.addFatalErrorMessage(dataEntity,
                        MessageFormat.format(assignmentErrorMsg, dynamicObject.getString("assignment.number")));
            }

            // 5.组织分配与任职一致
            if (dynamicObject.getDynamicObject("empposorgrel") != null && dynamicObject.getDynamicObject("assignment") != null
                    && (dynamicObject.getLong("empposorgrel.assignment.id") != dynamicObject.getLong("assignment.id"))) {
                // This is reached only when both references are present. A missing reference is
                // therefore reported once by the checks above and not again here.
                this.addFatalErrorMessage(dataEntity,
                        MessageFormat.format(assignmentEmpposorgrelErrorMsg, dynamicObject.getString("assignment.number"),
                                dynamicObject.getString("empposorgrel.number")));
            }
            // 6.行政组织与组织关系中的行政组织一致
            long adminOrgId = dynamicObject.getLong("adminorg.id");
            // An admin org id of 0 means the field is empty and is not compared. Any other value
            // must match the admin org on the linked empposorgrel.
            if (adminOrgId != 0L && adminOrgId != dynamicObject.getLong("empposorgrel.adminorg.id")) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(adminOrgErrorMsg, dynamicObject.getString("adminorg.name"),
                        (HRStringUtils.isEmpty(dynamicObject.getString("empposorgrel.adminorg.name")) ? ""
                                : dynamicObject.getString("empposorgrel.adminorg.name"))));
            }
        }
    }
}
