/*
 * Blocks changing the confirmation template on salary confirmation records that are already
 * confirmed or refused, or whose adjustment reason's attribution type does not fit the chosen
 * template's apply scope. The target template id comes from the operation option "tplId". It is
 * looked up once through AdjConfirmTemplateService, and its apply scope is then compared against
 * every record. All failures are raised as fatal errors.
 */
package kd.swc.hcdm.opplugin.validator.decadjconfirm;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;

/**
 * 修改定调薪确认模板
 */
public class ModifyConfirmTplValidator extends AbstractValidator {
    /**
     * Obtained from DomainFactory once per validator instance and used only to fetch the template
     * named by the operation option.
     */
    private AdjConfirmTemplateService adjConfirmTemplateService;

    public ModifyConfirmTplValidator() {
        adjConfirmTemplateService = DomainFactory.getInstance(AdjConfirmTemplateService.class);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The option value is a template id string; when absent the default "0" is parsed, and the
        // same parsed id keys both the query and the map lookup.
        String tplId = this.getOption().getVariableValue("tplId", "0");
        Set<Long> tplIdSet = new HashSet<>(16);
        tplIdSet.add(Long.parseLong(tplId));
        Map<Long, DynamicObject> confirmTemplateMap = adjConfirmTemplateService.queryAdjConfirmTemplate(tplIdSet);
        DynamicObject tpl = confirmTemplateMap.get(Long.parseLong(tplId));
        String applyScope = tpl.getString("applyscope");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String confirmStatus = data.getString("confirmstatus");
            String fileNumber = data.getString("adjfile.number");
            String empnumber = data.getString("employee.empnumber");
            String name = data.getString("employee.name");
            String salaryAdjRsnName = data.getString("salaryadjrsn.name");
            String attributionType = data.getString("salaryadjrsn.attributiontype");
            // Confirmed and refused records are rejected outright and never reach the scope check
            // below.
            if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
                //定薪确认状态为“已确认”状态时，不能修改定调薪确认模板
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已确认”，不能修改定调薪确认模板。", "ModifyConfirmTplValidator_0", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
                //定薪确认状态为“已放弃”状态时，不能修改定调薪确认模板
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已放弃”，不能修改定调薪确认模板。", "ModifyConfirmTplValidator_1", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            } else {
                //应用范围为AB时，定调薪原因关联“订薪，调薪”两种类型可以修改
                if (!"AB".equals(applyScope)) {
                    if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType) && !"A".equals(applyScope)) {
                        //应用范围为“订薪”可以修改
                        String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪类型为“{3}”，修改的的模板应用于“调薪”不能修改。", "ModifyConfirmTplValidator_2", "swc-hcdm-opplugin", new Object[0]);
                        // The fourth placeholder carries the reason's name so the user sees which
                        // reason caused the mismatch.
                        addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber, salaryAdjRsnName));
                    }
                    if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType) && !"B".equals(applyScope)) {
                        //应用范围为“调薪”可以修改
                        String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪类型为“{3}”，修改的的模板应用于“定薪”不能修改。", "ModifyConfirmTplValidator_3", "swc-hcdm-opplugin", new Object[0]);
                        addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber, salaryAdjRsnName));
                    }
                }
            }
        }

    }
}
