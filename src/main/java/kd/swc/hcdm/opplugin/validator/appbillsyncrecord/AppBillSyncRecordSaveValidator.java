/*
 * Save validator for sync records whose validate method adds no errors, so every entity passes.
 */
package kd.swc.hcdm.opplugin.validator.appbillsyncrecord;

import kd.bos.entity.validate.AbstractValidator;

public class AppBillSyncRecordSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
