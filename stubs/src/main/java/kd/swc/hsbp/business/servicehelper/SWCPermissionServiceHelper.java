/*
 * Stand-in for the salary base module's permission helper, written from its callers in this
 * project. The current user has every right unless the store says otherwise: a perm_orgperm row for
 * an entity limits its permitted organisations to the listed ids, and a perm_datarule row for an
 * entity's basedata property limits that property to the listed ids.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        DynamicObject[] rules = new SWCDataServiceHelper("perm_orgperm").queryOriginalArray("orgids",
            new QFilter[] {new QFilter("entitynumber", "=", entity)});
        if (rules.length == 0) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        return new HasPermOrgResult(false, ids(rules, "orgids"));
    }

    public static String getCheckRightAppId(AbstractValidator validator, String defaultAppId) {
        return defaultAppId;
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        DynamicObject[] rules = new SWCDataServiceHelper("perm_datarule").queryOriginalArray("dataids",
            new QFilter[] {new QFilter("entitynumber", "=", entity), new QFilter("propkey", "=", prop)});
        return rules.length == 0 ? null : new QFilter("id", "in", ids(rules, "dataids"));
    }

    private static List<Long> ids(DynamicObject[] rules, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rule : rules) {
            String text = rule.getString(field);
            for (String id : text == null ? new String[0] : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }
}
