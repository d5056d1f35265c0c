/*
 * Saves candidate salary applications and links them to their salary activities. setContext turns
 * off the data-permission and save checks when option variable botptag_of_datasource is "true".
 * onPreparePropertys and onAddValidators set up the fields and the common, normal and
 * salary-calculation validators. Before the transaction, bills already stored lose their draft
 * flag. At the end of the transaction, each activity found for a bill's onboarding record gets
 * that bill's id and number, its activity base gets status "10", and both sets are saved.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateBillHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateCommonValidator;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateNormalValidator;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;

/**
 * @Description 【候选人定薪定调薪申请单】-保存
 */
public final class CandidateDecApprovalBillSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CandidateDecApprovalBillSaveOp.class);

    /**
     * @param billEntityType  实体对象
     * @param operateMeta     这是操作的数据
     * @param option  操作参数信息
     */
    @Override
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        //botptag_of_datasource为true时,跳过校验权限数据
        String botpTagOfDataSource = option.getVariableValue("botptag_of_datasource", "");
        // Only the exact string "true" triggers the skip; the empty default or any other value
        // leaves all checks on.
        if ("true".equals(botpTagOfDataSource)) {
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("swcSkipSaveCheck", "true");
        }
        super.setContext(billEntityType, operateMeta, option);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Set<String> fieldKeys = CandidateBillHelper.getSaveOpFieldKeys();
        e.getFieldKeys().addAll(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CandidateCommonValidator());
        e.addValidator(new CandidateNormalValidator());
        //薪酬计算校验器
        e.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //已在数据库中
            if (dataEntity.getDataEntityState().getFromDatabase()) {
                dataEntity.set("isdraft", Boolean.FALSE);
            }
        }
    }

    /**
     * 保存候选人确薪定薪申请单时，保存一下调薪事务
     *
     * @param args 操作后事件参数对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        saveActAndCandSet(args);
    }

    private void saveActAndCandSet(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Bills are keyed by onboarding record id, and when two bills share one, the later bill
        // wins, so only that bill is linked to the activity. Example: bills A then B, both with
        // onbrdinfo 5, map 5 to B.
        Map<Long, DynamicObject> onBrdInfoIdToCandSetSalDyMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dy -> dy.getLong("onbrdinfo.id"), dy -> dy, (oldValue, newValue) -> newValue));
        // Activities come back keyed by onboarding id, matching the keys of the bill map, so each
        // activity can be paired with its bill.
        Map<Long, DynamicObject> actDysMap = CandidateSetSalApplyHelper.getNoStartActDysByOnBrdInfoId(onBrdInfoIdToCandSetSalDyMap.keySet());
        Set<Long> activityBaseIds = actDysMap.values().stream().map(dy -> dy.getLong("activitybase.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> actBaseDysMap = CandidateSetSalApplyHelper.getActBaseDysById(activityBaseIds);
        for (Map.Entry<Long, DynamicObject> entry : actDysMap.entrySet()) {
            Long onBrdInfoId = entry.getKey();
            DynamicObject actDy = entry.getValue();
            DynamicObject candSetSalApplDy = onBrdInfoIdToCandSetSalDyMap.get(onBrdInfoId);
            // Both null checks guard against keys the helper returns that have no bill or a null
            // activity.
            if (Objects.nonNull(candSetSalApplDy) && Objects.nonNull(actDy)) {
                actDy.set("candsetsalapplid", candSetSalApplDy.getLong("id"));
                actDy.set("candsetsalapplnum", candSetSalApplDy.getString("billno"));
            }
            if (Objects.nonNull(actDy)) {
                long activityBaseId = actDy.getLong("activitybase.id");
                DynamicObject activityBaseDy = actBaseDysMap.get(activityBaseId);
                if (Objects.nonNull(activityBaseDy)) {
                    // The base status is set whenever the activity exists, even if no bill matched
                    // it.
                    activityBaseDy.set("activitystatus", "10");
                }
            }
        }
        HRBaseServiceHelper candSetSalActHelper = new HRBaseServiceHelper("hcdm_candsetsalact");
        HRBaseServiceHelper activityBaseHelper = new HRBaseServiceHelper("hcdm_activitybase");
        // Both arrays are saved in full, including activities whose bill was not found.
        candSetSalActHelper.save(actDysMap.values().toArray(new DynamicObject[0]));
        activityBaseHelper.save(actBaseDysMap.values().toArray(new DynamicObject[0]));
    }
}
