/*
 * Rejects salary apply bills in which an entry line holds an amount-like value at or above a fixed
 * ceiling. Entry-line permissions are fetched for all bills in one batch. For each bill, only the
 * entry lines the user may act on are kept, and their numeric fields are compared with the
 * ceiling. Each failing line is recorded in a caller-supplied map and reported with its row
 * position.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 申请单数字金额字段值不能超过最大值校验器
 */
public class ApplyBillAmountFieldLimitValidator extends SWCDataBaseValidator {

    /**
     * The numeric entry fields that are compared with the ceiling. Adding a key here checks it on
     * every kept entry line.
     */
    private static final String[] AMOUNT_FIELD_KEYS = new String[] {"amount", "actualamount", "actualrange",
        "salarypercent", "salaryseeprate"};

    /**
     * 数字金额字段最大值
     */
    private static final BigDecimal AMOUNT_FIELD_MAX_VALUE = new BigDecimal("10000000000000");

    /**
     * 校验不通过的分录ID集合
     * key：申请单id，value：分录id集合
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap;

    /**
     * The map is kept by reference and is only handed to ApplyBillValidateHelper for failing
     * lines, so the caller owning it can read the results after validation.
     */
    public ApplyBillAmountFieldLimitValidator(
        Map<Long, Set<Long>> applyBillEntryValidateMap) {
        this.applyBillEntryValidateMap = applyBillEntryValidateMap;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // 申请单id集合
        Set<Long> applyBillIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            long applyBillId = dataEntity.getDataEntity().getLong("id");
            applyBillIdSet.add(applyBillId);
        }
        if (applyBillIdSet.size() == 0) {
            return;
        }

        // 获取申请单有业务操作权的分录id集合
        String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
        // The permission data is keyed by bill id, with a set of entry ids per bill. It is fetched
        // once for all bills rather than once per bill.
        Map<Long, Set<Long>> applyBillEntryPermMap = ApplyBillPermCommonHelper.batchGetBillEntryPermData(
            applyBillIdSet, checkRightAppId);

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject applyBillObj = dataEntity.getDataEntity();
            DynamicObjectCollection applyBillEntryColl = applyBillObj.getDynamicObjectCollection("applybillent");
            List<DynamicObject> entryObjList = new ArrayList<>(10);
            long applyBillId = applyBillObj.getLong("id");
            Set<Long> entryPermSet = applyBillEntryPermMap.get(applyBillId);
            for (DynamicObject entryObj : applyBillEntryColl) {
                long entryId = entryObj.getLong("id");
                // An id of 0 marks an entry that has not yet been saved and so cannot appear in
                // the permission data. Its own isinpermscope flag decides whether it is checked.
                if (entryId == 0L) {
                    boolean isInPermScope = entryObj.getBoolean("isinpermscope");
                    if (isInPermScope) {
                        entryObjList.add(entryObj);
                    }
                    continue;
                }
                // Saved entries are checked only when their id is in the permitted set. If the
                // bill has no set in the map, none of its saved entries are checked.
                if (entryPermSet != null && entryPermSet.contains(entryId)) {
                    entryObjList.add(entryObj);
                }
            }
            // Emptiness is tested on the full entry collection, so a bill whose lines were all
            // filtered out still calls the check with an empty list, which does nothing.
            if (!SWCObjectUtils.isEmpty(applyBillEntryColl)) {
                amountFieldLimitCheck(dataEntity, entryObjList);
            }
        }
    }

    /**
     * 数字金额字段值校验
     *
     * @param dataEntity
     * @param entryObjList
     */
    private void amountFieldLimitCheck(ExtendedDataEntity dataEntity, List<DynamicObject> entryObjList) {
        // 界面单据体第几行分录
        for (int i = 0, size = entryObjList.size(); i < size; i++) {
            DynamicObject entryObj = entryObjList.get(i);
            for (String fieldKey : AMOUNT_FIELD_KEYS) {
                BigDecimal fieldValue = entryObj.getBigDecimal(fieldKey);
                // The test uses greater-than-or-equal, so 10000000000000 fails while
                // 9999999999999.99 passes. Null values are ignored.
                if (fieldValue != null && fieldValue.compareTo(AMOUNT_FIELD_MAX_VALUE) >= 0) {
                    String fieldName = entryObj.getDataEntityType().getProperties().get(fieldKey)
                        .getDisplayName().getLocaleValue();
                    String errorMsg = ResManager.loadKDString("定调薪信息明细第{0}行的【{1}】值超出最大值（{2}）。",
                        "ApplyBillAmountFieldLimitValidator_0", "swc-hcdm-opplugin",
                        dataEntity.getDataEntity().getDynamicObjectCollection("applybillent").indexOf(entryObj) + 1,
                        fieldName, AMOUNT_FIELD_MAX_VALUE.toString());
                    // Each failing field records its entry and adds its own message, so a line
                    // with two oversized fields yields two messages.
                    ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, entryObj,
                        applyBillEntryValidateMap);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

}
