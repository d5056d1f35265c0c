/*
 * Stand-in for the salary base module's permission helper, written from its callers in this
 * project. The current user has every right unless the store says otherwise: a perm_orgperm row for
 * an entity limits its permitted organisations to the listed ids.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        DynamicObject[] rules = new SWCDataServiceHelper("perm_orgperm").queryOriginalArray("orgids",
            new QFilter[] {new QFilter("entitynumber", "=", entity)});
        if (rules.length == 0) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject rule : rules) {
            String ids = rule.getString("orgids");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    orgIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
