/*
 * Reads salary-decision confirmation templates by id, returned in a map keyed by template id. It
 * also reads the fetch configurations of salary-decision bills that match a filter built by the
 * caller. Both reads go through HRBaseServiceHelper.
 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 定调薪确认模板及定调薪单取数配置查询
 */
public class AdjConfirmTemplateService {

    /**
     * 按 id 查询定调薪确认模板
     *
     * @return key 模板 id；value 模板
     */
    public Map<Long, DynamicObject> queryAdjConfirmTemplate(Set<Long> tplIds) {
        HRBaseServiceHelper tplHelper = new HRBaseServiceHelper("hcdm_adjconfirmtpl");
        // Only these seven fields are loaded, so callers can read only id, name, applyscope,
        // buttonselect, content, msgtpl and validdays.
        DynamicObject[] tpls = tplHelper.load("id,name,applyscope,buttonselect,content,msgtpl,validdays",
            new QFilter[] {new QFilter("id", "in", tplIds)});
        // Ids that are not found get no entry, so get returns null for them.
        Map<Long, DynamicObject> tplMap = new HashMap<>(tpls.length);
        for (DynamicObject tpl : tpls) {
            tplMap.put(tpl.getLong("id"), tpl);
        }
        return tplMap;
    }

    /**
     * 查询满足条件的定调薪单取数配置（含取数字段分录）
     */
    public DynamicObject[] queryDecAdjFetchCfgByFetchSource(QFilter filter) {
        HRBaseServiceHelper fetchCfgHelper = new HRBaseServiceHelper("hcdm_decadjfetchcfg");
        // The filter is the only condition. The adjvarcfg field of each fetch field entry row is
        // loaded as well.
        return fetchCfgHelper.load("id,number,fetchsource,fetchfieldentry.adjvarcfg", new QFilter[] {filter});
    }
}
