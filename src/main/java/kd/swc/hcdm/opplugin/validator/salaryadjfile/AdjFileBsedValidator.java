/*
 * Rejects a salary adjustment file whose effective date falls before the earliest effective date
 * of its linked pay scheme. The error shows that scheme date formatted the way the hcdm_stdscm
 * firstbsed field is displayed.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;

/**
 * <p>
 * 档案生效日期不得早于薪酬体系最早生效日期的校验器
 * </p>
 */
public class AdjFileBsedValidator extends AbstractValidator {
    @Override
    public void validate() {
        String firstBsedMsg = ResManager.loadKDString("生效日期需晚于薪酬体系的最早生效日期（{0}），请调整。",
                "AdjFileBsedValidator_0", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            Date fileBsed = fileDy.getDate("bsed");
            Date scmFirstBsed = fileDy.getDate("stdscm.firstbsed");
            // A scheme without firstbsed imposes no limit. The comparison uses
            // SWCDateTimeUtils.dayBefore, so a file starting on the same day as the scheme's first
            // date passes.
            if (scmFirstBsed != null && SWCDateTimeUtils.dayBefore(fileBsed, scmFirstBsed)) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(firstBsedMsg,
                        SWCInteDateTimeUtil.formatDate(
                                "hcdm_stdscm", "firstbsed", scmFirstBsed)));
            }
        }
    }
}
