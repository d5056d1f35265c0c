/*
 * Reads versions of salary decision schemes by version id and returns them in a map keyed by the
 * scheme's boid.
 */
package kd.swc.hcdm.business.domain.adjapprscm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪方案（历史版本化基础资料）查询
 */
public final class AdjApprscmHelper {

    private AdjApprscmHelper() {
    }

    /**
     * 按版本id查询定调薪方案版本
     *
     * @param versionIds 版本id
     * @return key为方案的业务对象id（boid），value为该版本
     */
    public static Map<Long, DynamicObject> queryAdjApprScmByIds(Set<Long> versionIds) {
        Map<Long, DynamicObject> result = new HashMap<>(versionIds.size());
        // Only id, boid, sourcevid and apprtype are read.
        DynamicObject[] versions = new SWCDataServiceHelper("hcdm_adjapprscm").query("id,boid,sourcevid,apprtype",
            new QFilter[] {new QFilter("id", "in", versionIds)});
        for (DynamicObject version : versions) {
            // Keys are boids, so when two requested versions belong to the same scheme, only the
            // one read later is kept.
            result.put(version.getLong("boid"), version);
        }
        return result;
    }
}
