/*
 * Refreshes candidate salary applications. onPreparePropertys replaces the requested field list
 * with every header property and every entryentity property, and CandidateRefreshValidator checks
 * the bills. beginOperationTransaction then lets CandidateSetSalApplyHelper.fillEscrowStaff update
 * each bill and saves the whole batch to hcdm_canddecapprbill.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateRefreshValidator;

/**
 * @Description 【候选人定薪定调薪申请单】-刷新，具体SET字段在填充值方法
 */
public final class CandidateDecApprovalBillRefreshOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(CandidateDecApprovalBillRefreshOp.class);

    /**
     * 清空字段后重新加载表头及分录的全部字段
     *
     * @param args 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The list is cleared first, so only the computed property names are requested and no
        // duplicate keys remain.
        args.getFieldKeys().clear();

        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        DataEntityPropertyCollection collection = billEntityType.getProperties();
        // Properties named multilanguagetext or ending in _id are skipped; for example, a property
        // named org is kept while org_id is dropped.
        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            //表头字段
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                fieldsNameList.add(propertyName);
            }
        });

        // The entry's item type supplies the entry-level properties, which are filtered by the
        // same rule as the header.
        EntryProp entryentityProperty = (EntryProp) collection.get("entryentity");
        DynamicObjectType entryentityType = entryentityProperty.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryentityTypeProperties = entryentityType.getProperties();
        //表体
        entryentityTypeProperties.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            //表体字段
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                // Entry fields are requested with an entryentity prefix; for example, startdate
                // becomes entryentity.startdate.
                fieldsNameList.add("entryentity" + "." + propertyName);
            }
        });
        args.getFieldKeys().addAll(fieldsNameList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CandidateRefreshValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] applyDyns = args.getDataEntities();
        for (DynamicObject applyDyn : applyDyns) {
            // Every bill is filled before anything is saved, so one save call writes the whole
            // refreshed batch.
            CandidateSetSalApplyHelper.fillEscrowStaff(applyDyn);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_canddecapprbill");
        serviceHelper.save(applyDyns);
    }
}
