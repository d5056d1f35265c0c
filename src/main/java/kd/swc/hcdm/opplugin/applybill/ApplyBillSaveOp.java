/*
 * Saves salary adjustment application bills and handles two workflow rejection keys that only
 * change the bill status. onAddValidators fills a default adjustment reason on each entry and
 * registers validators that all share applyBillEntryValidateMap. beforeExecuteOperationTransaction
 * recounts totalperson. For the "save" key, beginOperationTransaction merges extra failures passed
 * in through an option variable into the map. It then marks each entry's isvalidate and the bill's
 * isdraft. For the two workflow keys it sets billstatus and auditstatus and writes them straight
 * to hcdm_applybill.
 */
package kd.swc.hcdm.opplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillAmountFieldLimitValidator;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillCertVerifyValidator;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillSameSalaryAdjScmValidator;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillSaveValidator;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.common.biz.MustInputValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @description:调薪申请单保存
 **/
public final class ApplyBillSaveOp extends SWCDataBaseOp implements ApplyBillConstants {

    /**
     * Maps a bill id to the ids of its entries that failed validation. The same instance is handed
     * to every validator so their results pile up per bill, and beginOperationTransaction reads it
     * afterwards to set isvalidate.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap = new NullableConcurrentHashMap(16, true);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Every header and entry property that the validators and this plugin read must be listed
        // here, or it is not loaded on the data entities.
        args.getFieldKeys().add("isinpermscope");
        args.getFieldKeys().add("salaryadjrsn.attributiontype");
        args.getFieldKeys().add("salaryadjrsn");
        args.getFieldKeys().add("exchangeratedate");
        args.getFieldKeys().add("salaryadjscm");
        args.getFieldKeys().add("exctable");
        args.getFieldKeys().add("billname");
        args.getFieldKeys().add("billstatus");
        args.getFieldKeys().add("auditstatus");
        args.getFieldKeys().add("totalperson");
        args.getFieldKeys().add("applybillent.adjfile");
        args.getFieldKeys().add("applybillent.adjfile.status");
        args.getFieldKeys().add("applybillent.adjfile.number");
        args.getFieldKeys().add("applybillent.adjfile.enable");
        args.getFieldKeys().add("applybillent.adjfilev");
        args.getFieldKeys().add("applybillent.adjfilev.employee");
        args.getFieldKeys().add("applybillent.adjfilev.empposorgrel");
        args.getFieldKeys().add("applybillent.amount");
        args.getFieldKeys().add("applybillent.intervalmin");
        args.getFieldKeys().add("applybillent.stdmiddlevalue");
        args.getFieldKeys().add("applybillent.intervalmax");
        args.getFieldKeys().add("applybillent.overstandardtype");
        args.getFieldKeys().add("applybillent.salarypercent");
        args.getFieldKeys().add("applybillent.salaryseeprate");
        args.getFieldKeys().add("applybillent.frequency");
        args.getFieldKeys().add("applybillent.stdscmv");
        args.getFieldKeys().add("applybillent.salarystructure");
        args.getFieldKeys().add("applybillent.salarygrade");
        args.getFieldKeys().add("applybillent.salaryrank");
        args.getFieldKeys().add("applybillent.salarystdv");
        args.getFieldKeys().add("applybillent.salarystdv.currency");
        args.getFieldKeys().add("applybillent.graderankrange");
        args.getFieldKeys().add("applybillent.excesscontrol");
        args.getFieldKeys().add("applybillent.precurrency");
        args.getFieldKeys().add("applybillent.currency");
        args.getFieldKeys().add("applybillent.preamount");
        args.getFieldKeys().add("applybillent.employee");
        args.getFieldKeys().add("applybillent.employee.name");
        args.getFieldKeys().add("applybillent.employee.empnumber");
        args.getFieldKeys().add("applybillent.startdate");
        args.getFieldKeys().add("applybillent.enddate");
        args.getFieldKeys().add("applybillent.isvalidate");
        args.getFieldKeys().add("applybillent.standarditem");
        args.getFieldKeys().add("applybillent.standarditem.name");
        args.getFieldKeys().add("applybillent.exratevalue");
        args.getFieldKeys().add("applybillent.matchtype");
        args.getFieldKeys().add("applybillent.isusesalaryrank");
        args.getFieldKeys().add("applybillent.stdcurrency");
        args.getFieldKeys().add("applybillent.graderankshow");
        args.getFieldKeys().add("applybillent.actualrange");
        args.getFieldKeys().add("applybillent.actualamount");
        args.getFieldKeys().add("applybillent.assignment");
        args.getFieldKeys().add("applybillent.entsalaryadjscm");
        args.getFieldKeys().add("applybillent.entsalaryadjrsn");
        // The entry-level isinpermscope is added only when the isListOperation option exists and
        // equals "false"; if the option is absent or has any other value, it is not requested
        // here.
        String isListOperation;
        if (getOption().tryGetVariableValue("isListOperation", new RefObject<>())) {
            isListOperation = getOption().getVariableValue("isListOperation");
            if (SWCStringUtils.equals(isListOperation, Boolean.FALSE.toString())) {
                args.getFieldKeys().add("applybillent.isinpermscope");
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // operateMeta may be null, in which case the key is null and the full validation path
        // below runs.
        String operateKey = operateMeta != null ? (String) operateMeta.get("key") : null;
        // The two workflow rejection keys skip reason filling and every validator, because their
        // transaction step only rewrites status fields.
        if ("donothing_wfauditnotpass".equals(operateKey) || "donothing_wfrejecttosubmit".equals(operateKey)) {
            return;
        }
        // 填充分录默认调薪原因
        DynamicObject[] entities = args.getDataEntities();
        // Guards against a null or empty entity array before filling the default reasons.
        if (entities != null && entities.length > 0) {
            for (DynamicObject entity : entities) {
                ApplyBillCommonHelper.fillEntryDefaultSalaryAdjRsn(entity);
            }
        }

        // The must-input check is registered only when the operation comes from a workflow page.
        if(CommonHcdmBizHelper.isFromWfPage(getOption())) {
            args.addValidator(new MustInputValidator("1"));
        }

        // All five validators receive the same map, so a failure recorded by any of them for an
        // entry will make that entry invalid in beginOperationTransaction.
        args.addValidator(new ApplyBillCertVerifyValidator(this.applyBillEntryValidateMap));
        args.addValidator(new ApplyBillSaveValidator(this.applyBillEntryValidateMap));
        args.addValidator(new ApplyBillAmountFieldLimitValidator(this.applyBillEntryValidateMap));
        args.addValidator(new ApplyBillSameSalaryAdjScmValidator(this.applyBillEntryValidateMap));
        args.addValidator(new CalculateInfoValidator(this.applyBillEntryValidateMap));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs after validation, so the stored applicant count is recomputed from the entries as
        // they stand at that point.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 校验完成后，重新设置申请人数
            dataEntity.set("totalperson", ApplyBillCommonHelper.calTotalPerson(dataEntity));
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if (SWCStringUtils.equals(operationKey, "save")) {

            // The merge must happen before the marking loop, so that failures supplied by the
            // caller count the same as failures found by the validators.
            collectBizRuleValidatorResult();

            // 按校验结果设置分录是否校验通过，存在未通过的分录时单据为暂存
            DynamicObject[] applyBills = args.getDataEntities();

            for (DynamicObject applyBill : applyBills) {
                Long applyBillId = applyBill.getLong("id");
                DynamicObjectCollection entryColl = applyBill.getDynamicObjectCollection("applybillent");

                // A bill with no entries is skipped entirely, so its isdraft keeps whatever value
                // it already had.
                if (!SWCObjectUtils.isEmpty(entryColl)) {
                    for (DynamicObject entryObj : entryColl) {

                        // 判断员工分录是否有权限
                        boolean isInPermScope = entryObj.getBoolean("isinpermscope");
                        // Entries outside the permission scope keep their existing isvalidate
                        // value; that value is still checked by the isdraft loop below.
                        if (!isInPermScope) {
                            continue;
                        }

                        // When the map has no set for this bill, an empty set is used, so every
                        // in-scope entry is marked valid. For example, with map {100:[7]}, bill
                        // 100's entry 7 gets false and entry 8 gets true.
                        Set<Long> validateNotPassEntryIdSet = new HashSet(16);
                        if (this.applyBillEntryValidateMap.get(applyBillId) != null) {
                            validateNotPassEntryIdSet = this.applyBillEntryValidateMap.get(applyBillId);
                        }
                        Long entryId = entryObj.getLong("id");
                        if (validateNotPassEntryIdSet.contains(entryId)) {
                            entryObj.set("isvalidate", Boolean.FALSE);
                        } else {
                            entryObj.set("isvalidate", Boolean.TRUE);
                        }
                    }
                    // The bill becomes a draft if any entry, in scope or not, has isvalidate
                    // false. In the example above, entry 7 makes bill 100 a draft; if every entry
                    // is valid, isdraft is reset to false.
                    boolean isDraft = false;
                    for (DynamicObject entryObj : entryColl) {
                        boolean isValidate = entryObj.getBoolean("isvalidate");
                        if (!isValidate) {
                            isDraft = true;
                            break;
                        }
                    }
                    applyBill.set("isdraft", isDraft);
                }
            }
        } else if (SWCStringUtils.equals(operationKey, "donothing_wfrejecttosubmit")) {
            wfRejectToSubmit(args);
        } else if (SWCStringUtils.equals(operationKey, "donothing_wfauditnotpass")) {
            wfAuditNotPass(args);
        }

    }

    /**
     * 将操作参数中传入的分录校验未通过结果合并到当前的校验结果中。
     */
    private void collectBizRuleValidatorResult() {
        // Reads the option variable APPLY_BILL_ENTRY_VALIDATE_MAP as a JSON string, with a default
        // value when it is absent; nothing is merged when it is missing or empty.
        String inTransitValidateMapStr = getOption().getVariableValue(
                "APPLY_BILL_ENTRY_VALIDATE_MAP", "");
        if (SWCStringUtils.isNotEmpty(inTransitValidateMapStr)) {
            // The expected JSON is an object from bill id to an array of entry ids, for example
            // {"100":[7,9]}.
            Map<Long, Set<Long>> optionValidateMap =
                    JSON.parseObject(inTransitValidateMapStr, new TypeReference<Map<Long, Set<Long>>>() {});
            for (Map.Entry<Long, Set<Long>> longSetEntry : optionValidateMap.entrySet()) {
                // Bills whose value is null are skipped. Otherwise the ids are unioned into the
                // existing set, creating the set if needed, so duplicate ids collapse.
                if (longSetEntry.getValue() != null) {
                    Set<Long> failedEntryIds = this.applyBillEntryValidateMap.computeIfAbsent(
                            longSetEntry.getKey(), item ->  new HashSet<>(16));
                    failedEntryIds.addAll(longSetEntry.getValue());
                }
            }
        }
    }

    /**
     * 签发不通过，单据状态为G
     *
     * @param args
     */
    private void wfRejectToSubmit(BeginOperationTransactionArgs args) {
        DynamicObject[] applyBills = args.getDataEntities();
        // A null or empty array performs no update.
        if (applyBills != null && applyBills.length > 0) {
            wfUpdateStatus(applyBills, "G");
        }
    }

    /**
     * 审批不通过，单据状态为E
     *
     * @param args
     */
    private void wfAuditNotPass(BeginOperationTransactionArgs args) {
        DynamicObject[] applyBills = args.getDataEntities();
        if (applyBills != null && applyBills.length > 0) {
            wfUpdateStatus(applyBills, "E");
        }
    }

    /**
     * Sets the given billstatus on every bill, resets auditstatus to A for status G or E, and then
     * persists the bills through the hcdm_applybill data service within this operation.
     */
    private void wfUpdateStatus(DynamicObject[] dataEntities, String billstatus) {

        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus", billstatus);
            dataEntity.getString("auditstatus");
            List<String> status = Arrays.asList("G", "E");
            // 单据状态为G或E时，审核状态置为A
            if (status.contains(billstatus)) {
                dataEntity.set("auditstatus", "A");
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_applybill");
        helper.update(dataEntities);
    }
}
