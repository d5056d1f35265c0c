/*
 * Looks up salary standard coefficient tables by id. It returns flat rows with id, status, enable,
 * and the entity number reached through the coefficient dimension's contrast property
 * configuration.
 */
package kd.swc.hcdm.business.domain.coefficient;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准系数表查询
 */
public final class CoefficientTabServiceHelper {

    private CoefficientTabServiceHelper() {
    }

    /**
     * 按id查询系数表的状态、使用状态和系数维度对应的实体编码
     */
    public static DynamicObjectCollection queryCoefTabByIds(Set<Long> ids) {
        return new SWCDataServiceHelper("hcdm_coefficienttab").queryOriginalCollection(
            "id,status,enable,coefficientdim.contrastpropconf.entityobject.number",
            new QFilter[] {new QFilter("id", "in", ids)});
    }
}
