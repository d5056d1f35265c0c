/*
 * Loads candidate salary-setting collaboration activities by id from hcdm_candsetsalact, with
 * either a caller-chosen field list or every field of the entity.
 */
package kd.swc.hcdm.business.domain.activity.candsetsal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * 候选人定薪协作活动查询
 */
public final class CandSetSalActDynHelper {

    private CandSetSalActDynHelper() {
    }

    /**
     * @param selectProps 查询字段，为空时查询全部字段
     */
    public static DynamicObject[] queryByIds(String selectProps, List<Long> ids) {
        // Only null selects all fields. An empty string is passed on as it is.
        String select = selectProps == null ? SWCEntityServiceHelper.getSelectProperties("hcdm_candsetsalact")
            : selectProps;
        // One load with an "id in" filter. Ids that are not found simply have no row in the
        // result.
        return new SWCDataServiceHelper("hcdm_candsetsalact").load(select, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
