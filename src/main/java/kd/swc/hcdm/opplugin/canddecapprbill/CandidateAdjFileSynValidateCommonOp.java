/*
 * Prepares the sync-to-file check for candidate salary applications. Before data loads, it
 * requests every field of the hcdm_canddecapprbill entity and then registers
 * CandidateAdjFileSynValidator, so that validator works on fully loaded bills.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateAdjFileSynValidator;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * @Description 【候选人定薪定调薪申请单】同步调薪档案校验，加载单据全部字段
 */
public class CandidateAdjFileSynValidateCommonOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill");
        List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
        // The fields are added to the existing key list rather than replacing it, so keys that
        // other plug-ins already requested are kept.
        e.getFieldKeys().addAll(allFields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CandidateAdjFileSynValidator());
    }
}
