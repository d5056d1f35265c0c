/*
 * Stand-in for the salary base module's permission helper, written from its callers in this
 * project. The current user has every right unless the store says otherwise: a perm_datarule row
 * for an entity's basedata property limits that property to the listed ids.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    public static String getCheckRightAppId(AbstractValidator validator, String defaultAppId) {
        return defaultAppId;
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        DynamicObject[] rules = new SWCDataServiceHelper("perm_datarule").queryOriginalArray("dataids",
            new QFilter[] {new QFilter("entitynumber", "=", entity), new QFilter("propkey", "=", prop)});
        if (rules.length == 0) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rule : rules) {
            for (String id : rule.getString("dataids").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return new QFilter("id", "in", ids);
    }
}
