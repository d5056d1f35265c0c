/*
 * Checks whether each application may be refreshed and records the reason for those that cannot,
 * then refreshes person and salary-item data for the rest in one batch call. Each refreshed
 * application whose result is missing, failed or shows no change gets the message built from its
 * result as an error. Only an application that actually changed passes.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshService;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;

import org.apache.commons.lang3.StringUtils;

/*
       刷新单据上的人员信息和定调薪项目信息
*/
public class CandidateRefreshValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> canRefreshApplies = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Keyed by the bill objects, this links each refreshable bill back to its
        // ExtendedDataEntity so errors can be reported on it; insertion order follows the input.
        Map<DynamicObject, ExtendedDataEntity> dynAndEntityMap = Maps.newLinkedHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject apply = dataEntity.getDataEntity();
            String msg = CandSetSalApplyRefreshHelper.validateApplyIsCanRefresh(apply);

            if (!StringUtils.isEmpty(msg)) {
                this.addErrorMessage(dataEntity, msg);
            } else {
                canRefreshApplies.add(apply);
                dynAndEntityMap.put(apply, dataEntity);
            }
        }

        if (CollectionUtils.isEmpty(canRefreshApplies)) {
            return;
        }

        Map<Long, RefreshResult> resultMap = CandSetSalApplyRefreshService.refreshPersonAndItemByApplies(canRefreshApplies);
        // A null result map is replaced by an empty one, so every refreshable bill then has a null
        // result and gets an error.
        if (CollectionUtils.isEmpty(resultMap)) {
            resultMap = Maps.newHashMapWithExpectedSize(0);
        }
        for (DynamicObject appl : canRefreshApplies) {
            ExtendedDataEntity entity = dynAndEntityMap.get(appl);
            long applId = appl.getLong("id");
            // Results are looked up by bill id; a bill with no entry gets a null result.
            RefreshResult result = resultMap.get(applId);
            String msg = CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result);

            // 刷新失败或无变化时提示
            if (result == null || !result.isSuccess() || !result.isChange()) {
                this.addErrorMessage(entity, msg);
            }
        }
    }
}
