/*
 * Stand-in for the HR base module's business-rule validator base, written from its callers in this
 * project: such validators are bound to an operation in the entity's metadata and use only the
 * platform validator's members.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
