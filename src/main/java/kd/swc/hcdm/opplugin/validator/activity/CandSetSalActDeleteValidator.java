/*
 * Blocks deleting candidate salary applications from collaboration activities unless each linked
 * application exists and has bill status "A". It runs only for the "deleteappl" operation. It
 * collects every activity's candsetsalapplid, loads those bills from hcdm_canddecapprbill in a
 * single query, and reports errors per candidate entry row.
 */
package kd.swc.hcdm.opplugin.validator.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪协作活动-关联候选人定薪申请单删除校验器
 */
public class CandSetSalActDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        final String operateKey = this.getOperateKey();
        if ("deleteappl".equals(operateKey)) {

            ArrayList<ExtendedDataEntity> extendedDataEntities = Lists.newArrayList(this.getDataEntities());

            //{ ExtendedDataEntity , 候选人定薪申请单id }
            Map<ExtendedDataEntity, Long> dataEntityAndCandSetSalApplIdMap = extendedDataEntities.stream()
                    .collect(Collectors.toMap(dataEntity -> dataEntity,
                            dataEntity -> dataEntity.getDataEntity()
                                    .getLong("candsetsalapplid"),
                            (oldVal, newVal) -> oldVal));


            //候选人定薪申请单
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
            // Duplicate ids in values() do no harm in the IN list. If an id comes back twice, the
            // toMap merge keeps the first row.
            QFilter filter = new QFilter("id","in", dataEntityAndCandSetSalApplIdMap.values());
            // Only id, billstatus and billno are read, which is all that the checks and messages
            // below use.
            DynamicObjectCollection singleCandSetSalApplDys = helper.queryOriginalCollection("id,billstatus,billno", filter.toArray());
            Map<Long, DynamicObject> singleCandSetSalApplIdAndDyMap = singleCandSetSalApplDys.stream()
                    .collect(Collectors.toMap(singleCandSetSalApplDy -> singleCandSetSalApplDy.getLong("id"),
                            singleCandSetSalApplDy -> singleCandSetSalApplDy, (oldVal, newVal) -> oldVal));


            // 校验条件：1.候选人定薪申请单不能为空；2.候选人定薪申请单状态为 ’暂存‘
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String activityBaseNumber = dataEntity.getString("activitybase.number");

                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                // An activity with no entry rows gets no check at all, even if its bill is missing
                // or not in status "A".
                for (DynamicObject entry : entryEntity) {
                    // The application id belongs to the activity, not to the row, so every
                    // candidate row of one activity is checked against the same bill. For example,
                    // an activity with two candidate rows and a missing bill gets two error
                    // messages, one naming each candidate.
                    Long singleCandSetSalApplId = dataEntityAndCandSetSalApplIdMap.get(extendedDataEntity);
                    DynamicObject singleCandSetSalApplDy = singleCandSetSalApplIdAndDyMap.get(singleCandSetSalApplId);
                    String candidateName = entry.getString("candidate.name"); //候选人姓名
                    String candidateNumber = entry.getString("candidate.number"); //候选人编号

                    //1.候选人定薪申请单不能为空
                    if (singleCandSetSalApplDy == null) {
                        // Both checks use addErrorMessage rather than the fatal variant. continue
                        // skips the status check because there is no bill to read.
                        this.addErrorMessage(extendedDataEntity,
                                HCDMErrInfoEnum.CANDIDATE_SET_SALARY_APPL_NOT_EXISTS.getMsg(candidateName, candidateNumber, activityBaseNumber));
                        continue;
                    }

                    //2.候选人定薪申请单状态为 ’暂存‘
                    if (!"A".equals(singleCandSetSalApplDy.getString("billstatus"))) {
                        this.addErrorMessage(extendedDataEntity,
                                HCDMErrInfoEnum.CANDIDATE_SET_SALARY_APPL_DEL_TIPS.getMsg(candidateName, candidateNumber, singleCandSetSalApplDy.getString("billno")));
                    }
                }
            }
        }
    }
}
