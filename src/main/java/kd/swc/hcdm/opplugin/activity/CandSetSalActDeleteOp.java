/*
 * Deletes candidate salary-setting activities together with the salary-setting bills they point
 * to. CandSetSalActDeleteValidator checks the records first. Inside the operation transaction, the
 * bill ids in candsetsalapplid are gathered, those hcdm_canddecapprbill records are deleted, and
 * CandSetSalApplidHelper is then given the same entities to update the stored bill ids.
 */
package kd.swc.hcdm.opplugin.activity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.canddecapprbill.CandSetSalApplidHelper;
import kd.swc.hcdm.opplugin.validator.activity.CandSetSalActDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 候选人定薪活动-删除操作插件
 */

public final class CandSetSalActDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("candsetsalapplid");
        fieldKeys.add("candsetsalapplnum");
        fieldKeys.add("activitybase.id");
        fieldKeys.add("activitybase.number");
        fieldKeys.add("entryentity.candidate.number");
        fieldKeys.add("entryentity.candidate.name");
        fieldKeys.add("onbrdinfoid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CandSetSalActDeleteValidator());
    }

    /**
     * 删除候选人对应的定薪单
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no entities to delete, neither the bill deletion nor the id update runs.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        //删除定薪单
        Set<Long> singleCandSetSalApplIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            singleCandSetSalApplIds.add(dataEntity.getLong("candsetsalapplid"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
        // A single "id in" filter removes every collected bill in one call instead of one delete
        // per activity.
        helper.deleteByFilter(new QFilter("id", "in", singleCandSetSalApplIds).toArray());

        //更新对应定薪单id
        CandSetSalApplidHelper.updateCandSetSalApplid(dataEntities);
    }
}
