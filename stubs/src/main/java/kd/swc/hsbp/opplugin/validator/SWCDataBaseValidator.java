/*
 * Stand-in for the salary base module's validator base, written from its callers in this project:
 * its own validation adds no message, and the application id to check rights against is the
 * caller's default.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

    public String getCheckRightAppId(String defaultAppId) {
        return defaultAppId;
    }
}
