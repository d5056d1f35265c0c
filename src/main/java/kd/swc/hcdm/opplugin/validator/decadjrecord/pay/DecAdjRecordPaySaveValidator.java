/*
 * Save validation hook whose validate method is empty, so it never adds a message.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.pay;

import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <p>
 *     人员定调薪明细保存校验
 * </p>
 */
public class DecAdjRecordPaySaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
    }
}
