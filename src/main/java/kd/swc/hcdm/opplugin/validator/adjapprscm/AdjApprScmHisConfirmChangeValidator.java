/*
 * Checks each scheme being confirmed for a coefficient table that exists with status "C". It first
 * gathers the distinct table ids, loads them in one query, then adds a fatal error naming the
 * table to each offending row.
 */
package kd.swc.hcdm.opplugin.validator.adjapprscm;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 调薪审批方案确认变更校验：引用的系数表须已审核
 */
public class AdjApprScmHisConfirmChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> coefficientTabIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long coefficientTabId = dataEntity.getDataEntity().getLong("coefficienttab.id");
            // An id of 0 means no table is referenced, and such rows are never checked.
            if (coefficientTabId != 0L) {
                coefficientTabIds.add(coefficientTabId);
            }
        }
        if (coefficientTabIds.isEmpty()) {
            // With no referenced table there is no query and no error.
            return;
        }
        DynamicObject[] coefficientTabs = new SWCDataServiceHelper("hcdm_coefficienttab")
                .query("id,name,status", new QFilter[]{new QFilter("id", "in", coefficientTabIds)});
        Map<Long, DynamicObject> coefficientTabMap = new HashMap<>(coefficientTabs.length);
        for (DynamicObject coefficientTab : coefficientTabs) {
            coefficientTabMap.put(coefficientTab.getLong("id"), coefficientTab);
        }
        String message = ResManager.loadKDString("薪酬标准系数表“{0}”未审核，无法确认变更。",
                "AdjApprScmHisConfirmChangeValidator_0", "swc-hcdm-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long coefficientTabId = dataEntity.getDataEntity().getLong("coefficienttab.id");
            if (coefficientTabId == 0L) {
                continue;
            }
            DynamicObject coefficientTab = coefficientTabMap.get(coefficientTabId);
            // A table missing from the query result is treated like one not in status "C".
            if (coefficientTab == null || !"C".equals(coefficientTab.getString("status"))) {
                // The id stands in for the name when the table row is absent. In the scheme test,
                // table 53003 has status "A", so 53102's message names "职级系数".
                String name = coefficientTab == null ? String.valueOf(coefficientTabId) : coefficientTab.getString("name");
                addFatalErrorMessage(dataEntity, MessageFormat.format(message, name));
            }
        }
    }
}
