/*
 * Fails the save of a salary adjustment file that has no number when no code rule is available for
 * hcdm_adjfileinfo. Without a rule, no number can be generated for the file.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 编码规则校验-保存时候判断
 * </p>
 */
public class AdjFileCodeRuleValidator extends AbstractValidator {
    @Override
    public void validate() {
        String errorMsg = ResManager.loadKDString("定调薪档案无可用的编码规则，请检查“编码规则配置”。",
                "AdjFileCodeRuleValidator_0", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            // Records that already carry a number skip the lookup entirely, so the rule is only
            // needed for files that are still unnumbered.
            if (SWCStringUtils.isEmpty(adjFile.getString("number"))) {
                // The rule is resolved against the record's own data, so its field values can
                // affect which rule applies.
                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("hcdm_adjfileinfo", adjFile, null);
                // An empty result blocks the record with a fatal error pointing at the code rule
                // configuration.
                if (SWCObjectUtils.isEmpty(codeRuleInfo)) {
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
