/*
 * Validator whose validate adds no messages, so every entity passes.
 */
package kd.swc.hcdm.opplugin.validator.decadjtemp;

import kd.bos.entity.validate.AbstractValidator;

public class DecAdjTempRegularValidator extends AbstractValidator {


    @Override
    public void validate() {
    }
}
