/*
 * Checks bills before submit or submit-and-effect. validate stops at once if the validation
 * context already holds any error. Otherwise it gathers all bill ids and fetches the permitted
 * entry ids for all of them in one call to ApplyBillPermCommonHelper.batchGetBillEntryPermData.
 * Each bill then goes through four checks in order: approval type against the operate key, empty
 * detail rows, entry permission coverage and draft status. The first failing check adds a fatal
 * error and skips the rest for that bill; the draft check comes last.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 定调薪申请单提交验证器
 *
 */
public class ApplyBillSubmitValidator extends SWCDataBaseValidator
{
    @Override
    public void validate()
    {
        // 处理多个数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1)
        {
            return;
        }
        // 已存在校验错误，不再进行之后的校验
        List<ValidateResult> validateErrors = super.getValidateContext().getValidateResults().getValidateErrors();
        // Any earlier error, on any bill in the batch, skips every check below, so these messages
        // only appear once other validators pass.
        if(validateErrors.size() > 0){
            return;
        }
        // Ids are collected up front so permissions come from one batch query instead of one per
        // bill.
        Set<Long> applyBillIdSet = new HashSet<>(dataEntities.length);
        // 遍历数据，获取申请单ID
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject applyBillObj = dataEntity.getDataEntity();

            applyBillIdSet.add(applyBillObj.getLong("id"));
        }
        // 批量获取清单权限
        Map<Long, Set<Long>> applyBillEntryPermMap =
              ApplyBillPermCommonHelper.batchGetBillEntryPermData(applyBillIdSet, this.getCheckRightAppId("0VO5EV13=I9W"));

        String operateKey = this.getOperateKey();
        // 提交操作时出现的错误信息
        String canNotSubmitMsg =
              ResManager.loadKDString("{0}定调薪方案中申请单审批配置未启用审批流，则需点击提交并生效按钮进行审批。", "ApplyBillSubmitValidator_3",
                                      "swc-hcdm-opplugin");

        // 提交并生效操作时出现的错误信息
        String canNotSubmitAndEffectedMsg = ResManager.loadKDString("{0}定调薪方案中申请单审批配置为启用审批流，则需点击提交按钮触发审批流。",
                                                                    "ApplyBillSubmitValidator_4",
                                                                    "swc-hcdm-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject applyBillObj = dataEntity.getDataEntity();
            if (applyBillObj == null)
            {
                continue;
            }
            // 如果关联定调薪方案配置了 审批类型 那么进行校验
            String apprType = applyBillObj.getString("salaryadjscm.apprtype");
            if (SWCStringUtils.isNotEmpty(apprType))
            {
                // The comma-separated value is split without trimming, so each code must match "1"
                // or "2" exactly; "1,2" passes both operations.
                Set<String> apprTypeSet = new HashSet<String>(Arrays.asList(apprType.split(",")));
                // 如果是提交操作
                if ("submit".equals(operateKey))
                {
                    if (!apprTypeSet.contains("1"))
                    {
                        // 定调薪方案中申请单审批配置未启用审批流，则需点击提交并生效按钮进行审批
                        String billNo = applyBillObj.getString("billno");
                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(canNotSubmitMsg, billNo));
                        continue;
                    }
                }
                // 如果是提交并生效
                else if ("submiteffect".equals(operateKey) && !apprTypeSet.contains("2"))
                {
                    // 定调薪方案中申请单审批配置为启用审批流，则需点击提交按钮触发审批流。
                    String billNo = applyBillObj.getString("billno");
                    this.addFatalErrorMessage(dataEntity, MessageFormat.format(canNotSubmitAndEffectedMsg, billNo));
                    continue;
                }
            }
            // 当前申请单的清单权限
            Long applyBillId = applyBillObj.getLong("id");
            // May be null when the batch result has no entry for this bill, in which case the
            // permission check below is skipped.
            Set<Long> queryApplyBillDetailSet = applyBillEntryPermMap.get(applyBillId);
            // 获取到申请单明细行数据
            DynamicObjectCollection applyBillDetailColl =
                  applyBillObj.getDynamicObjectCollection("applybillent");
            // 如果明细数据为空，不可提交
            if (SWCObjectUtils.isEmpty(applyBillDetailColl))
            {
                String errorMsg = ResManager.loadKDString("定调薪明细信息不存在，无法提交或提交并生效。", "ApplyBillSubmitValidator_1",
                                                          "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, errorMsg);
                continue;
            }

            // 如果申请单的清单权限不能包含申请单明细，说明提交人数和申请单的人数不一致，无法提交
            if (queryApplyBillDetailSet != null)
            {
                // Rows with id 0 are dropped before comparing, so only rows carrying a nonzero id
                // must be covered by the permission set.
                Set<Long> applyBillDetailSet = applyBillDetailColl.stream()
                        .map(obj -> obj.getLong("id")).filter(item -> item != 0L).collect(
                              Collectors.toSet());

                // Example: permitted ids {11, 12} and row ids {11, 12, 13} fail because 13 is
                // missing; row ids {11} pass even though the permission set is larger.
                if (!queryApplyBillDetailSet.containsAll(applyBillDetailSet))
                {
                    String errorMsg = ResManager.loadKDString(
                          "提交人数与定调薪总人数不一致，需由包含该单据所有行政组织权限的账号进行提交或提交并生效。",
                          "ApplyBillSubmitValidator_2", "swc-hcdm-opplugin");
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                    continue;
                }
            }

            // 草稿状态无法进行提交和提交并生效
            boolean isDraft = applyBillObj.getBoolean("isdraft");
            // Reached only when all earlier checks passed, so a draft bill with another problem
            // reports only that other problem.
            if (isDraft)
            {
                String errorMsg = ResManager.loadKDString("定调薪申请单为草稿状态时，无法提交或提交并生效。",
                                                          "ApplyBillSubmitValidator_0", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
