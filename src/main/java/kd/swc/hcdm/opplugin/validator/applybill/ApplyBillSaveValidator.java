/*
 * Validates salary-adjustment apply bills when they are saved. It loads entry permissions for all
 * bills in one query and filters each bill's detail rows through checkHasPersonNew. It then runs a
 * fixed chain of row checks on batches of up to 1000 rows. Rows that fail are recorded in the
 * caller's applyBillEntryValidateMap, and fatal messages are attached to the bill. The
 * version-change and exchange-rate-change checks do not fail the save; they raise an interactive
 * prompt and depend on the earlier checks having already marked failing bills.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.ApplyBillService;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Each bill's rows go through the same check order, batch by batch. Checks that end in a prompt
 * run after the fatal checks, because they only prompt while getFalseDataEntities is empty.
 */
public class ApplyBillSaveValidator extends ApplyBillBaseValidator {

    /**
     * Owned by the caller and shared by reference. The checks never read it directly; they hand it
     * to the helpers that receive it (setApplyBillEntryValidateMap and
     * validateEntryRowMustInputForPerson), so the caller can see which bill rows failed once
     * validation ends.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap;

    /**
     * The map is stored as given and is neither copied nor null-checked, so every check writes
     * into the caller's instance.
     */
    public ApplyBillSaveValidator(Map<Long, Set<Long>> applyBillEntryValidateMap) {

        this.applyBillEntryValidateMap = applyBillEntryValidateMap;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no bills there is nothing to check, so no permission query or row lookup is made.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        saveCheck();
    }

    private void saveCheck() {

        // Bill ids are collected first so that entry permissions are fetched in a single batched
        // call rather than once per bill; the set removes repeated ids.
        Set<Long> applyBillIdSet = new HashSet<>(16);

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            long applyBillId = dataEntity.getDataEntity().getLong("id");
            applyBillIdSet.add(applyBillId);
        }

        if (applyBillIdSet.size() == 0) {
            return;
        }

        // The permission map is built once for every bill and passed down to checkHasPersonNew,
        // which decides which detail rows take part in the checks. The same app id string is used
        // again for the file-version permission filter.
        Map<Long, Set<Long>> applyBillEntryPermMap = ApplyBillPermCommonHelper.batchGetBillEntryPermData(applyBillIdSet,
                getCheckRightAppId("0VO5EV13=I9W"));

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // The attribution type comes from the bill's salary adjustment reason and is passed
            // as-is to the checks; the mandatory-field helper receives it, while the exchange-rate
            // and effective-date checks here do not read it.
            String attributionTypeStr = dataEntity.getDataEntity().getString("salaryadjrsn.attributiontype");
            AdjAttributionTypeEnum adjAttributionType = AdjAttributionTypeEnum.getByCode(attributionTypeStr);

            validateDetailEntity(dataEntity, adjAttributionType, applyBillEntryPermMap);
        }
    }

    private void validateDetailEntity(ExtendedDataEntity dataEntity, AdjAttributionTypeEnum adjAttributionType,
            Map<Long, Set<Long>> applyBillEntryPermMap) {

        DynamicObject applyBillObj = dataEntity.getDataEntity();

        DynamicObjectCollection applyBillEntryColl = applyBillObj.getDynamicObjectCollection("applybillent");
        // The rows returned by checkHasPersonNew, not the raw entry collection, are what all later
        // checks see. The call is made before the empty-collection guard, so it runs even when the
        // bill has no entries.
        List<DynamicObject> entryObjList = checkHasPersonNew(dataEntity, applyBillEntryColl, applyBillEntryPermMap);
        if (SWCObjectUtils.isEmpty(applyBillEntryColl)) {
            return;
        }
        if (entryObjList == null || entryObjList.size() == 0) {
            return;
        }

        // 以1000行数据拆批校验
        List<List<DynamicObject>> entryObjPartList = Lists.partition(entryObjList, 1000);
        for (List<DynamicObject> entryObjPart : entryObjPartList) {
            checkEntryRowMustInput(dataEntity, entryObjPart, adjAttributionType);
            checkGradeRankRangeAndStdTableItem(dataEntity, entryObjPart);
            checkMatchStdRange(dataEntity, entryObjPart);
            checkExRateDataNotSet(dataEntity, entryObjPart, adjAttributionType);
            checkEmpposorgrelAvailable(dataEntity, entryObjPart);
            itemValidate(dataEntity, entryObjPart);
            checkStandardItemRepeat(dataEntity, entryObjPart);
            checkSalBsledDate(dataEntity, entryObjPart);
            // The returned map is keyed by adjustment file id and standard item id joined by '#',
            // and holds the matched file version for each key. It must be produced before
            // checkPersonInfoAndMatch, which compares it with the row's stored version.
            Map<String, DynamicObject> matchResultMap = checkEffectiveDate(dataEntity, entryObjPart, adjAttributionType);
            checkAdjFileVersionPerm(dataEntity, entryObjPart);
            checkPersonInfoAndMatch(dataEntity, matchResultMap, entryObjPart);
            // Runs last so that every fatal error from this batch is already reflected in
            // getFalseDataEntities, which suppresses its prompt.
            checkExRateChanged(dataEntity, entryObjPart, adjAttributionType);
        }
    }

    private void checkAdjFileVersionPerm(ExtendedDataEntity dataEntity, List<DynamicObject> entryObjList) {

        // Rows without a file version give id 0 here. A 0 never matches a queried id, but such
        // rows are skipped later because their adjfilev object is empty.
        Set<Long> adjFileVersionIdSet =
                entryObjList.stream().map(entryObj -> entryObj.getLong("adjfilev.id")).collect(Collectors.toSet());

        if (adjFileVersionIdSet == null || adjFileVersionIdSet.size() == 0) {
            return;
        }

        List<QFilter> adjFileInfoPermList = ApplyBillPermCommonHelper.getAdjFileInfoPerm(getCheckRightAppId("0VO5EV13=I9W"));

        List<QFilter> filterList = new ArrayList<>(10);

        // The id filter limits the query to this batch's versions. Any permission filters are
        // ANDed with it, so the returned ids are exactly the versions the user may see.
        filterList.add(new QFilter("id", "in", adjFileVersionIdSet));

        // 有数据权限
        if (adjFileInfoPermList != null && adjFileInfoPermList.size() > 0) {
            filterList.addAll(adjFileInfoPermList);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        DynamicObjectCollection adjFileInfoColl = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[0]));
        // Any version id missing from this set is a version the user cannot see under the
        // data-permission filters.
        Set<Long> havePermAdjFileVIdSet = adjFileInfoColl.stream().map(adjFileV -> adjFileV.getLong("id")).collect(Collectors.toSet());

        String errorMsgTpl = ResManager.loadKDString("无{0}（{1}）所属{2}的数据权限。", "ApplyBillSaveValidator_19", "swc-hcdm-formplugin");
        // 提示信息集合
        Set<String> errorMsgSet = new HashSet<>(16);
        // 来自审批单
        boolean fromWfPage = CommonHcdmBizHelper.isFromWfPage(getOption());
        // Rows are reported only outside the workflow approval page and only when the version
        // object is loaded. The Set keeps a single message per employee and admin org, however
        // many items that employee has in the batch.
        for (DynamicObject entryObj : entryObjList) {

            long adjFileVId = entryObj.getLong("adjfilev.id");
            DynamicObject adjFileVObj = entryObj.getDynamicObject("adjfilev");
            // On the workflow page this check never adds an error, whatever the permissions say.
            if (!havePermAdjFileVIdSet.contains(adjFileVId) && !fromWfPage && !SWCObjectUtils.isEmpty(adjFileVObj)) {

                String empName = adjFileVObj.getString("employee.name");
                String empNumber = adjFileVObj.getString("employee.empnumber");
                String adminOrgName = adjFileVObj.getString("adminorg.name");
                // Placeholders are employee name, employee number and admin org name, in that
                // order.
                String errorMsg = MessageFormat.format(errorMsgTpl, empName, empNumber, adminOrgName);
                errorMsgSet.add(errorMsg);
            }
        }
        if (errorMsgSet.size() > 0) {
            errorMsgSet.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
        }
    }


    /**
     * 标准薪酬表的项目校验
     *
     * @param dataEntity
     * @param applyBillDetailColl
     */
    private void itemValidate(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl) {

        // 获取标准薪酬表的id列表
        Set<Long> stdScmIdSet = new HashSet<>(applyBillDetailColl.size());
        // Rows with no standard salary structure version give id 0. They are left out so the
        // helper is not queried for it.
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            long stdScmId = applyBillDetailObj.getLong("stdscmv.id");
            if (stdScmId != 0) {
                stdScmIdSet.add(stdScmId);
            }
        }

        Set<String> errorMsgSet = new HashSet<>(16);

        if (stdScmIdSet.size() > 0) {

            // 如果该薪酬结构项目存在于标准薪酬表中，则无提示
            String itemNotBelongToStdScmMsg = ResManager.loadKDString("工号%1$s：定调薪项目（%2$s）不属于该人员档案（%3$s）【%4$s】薪酬体系中的定调薪项目，请调整。",
                    "ApplyBillSaveValidator_15", "swc-hcdm-opplugin");

            Map<Long, String> stdScmIdToNameMap = new HashMap<>(16);
            // Besides its return value, the helper fills stdScmIdToNameMap as a side effect; that
            // map supplies the structure name used in the message. The returned sets hold
            // "structureId#itemId" strings for the apply-bill application scope.
            Map<Long, Set<String>> stdScmInfoMap = ApplyBillValidateHelper.queryScmItemMap(stdScmIdSet,
                    StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode(), stdScmIdToNameMap);

            for (DynamicObject applyBillDetailObj : applyBillDetailColl) {

                long stdScmVid = applyBillDetailObj.getLong("stdscmv.id");
                Set<String> structAndItemSet = stdScmInfoMap.get(stdScmVid);

                // A version the helper returned nothing for is not checked at all, so its rows
                // pass this validation.
                if (structAndItemSet == null) {
                    continue;
                }

                String salaryStructureId = applyBillDetailObj.getString("salarystructure.id");
                String itemId = applyBillDetailObj.getString("standarditem.id");
                // For example, structure id 11 and item id 22 give "11#22". The row fails when
                // that pair is not among the version's allowed structure items.
                String checkStr = String.join("#", salaryStructureId, itemId);
                if (!structAndItemSet.contains(checkStr)) {
                    String stdScmName = stdScmIdToNameMap.get(stdScmVid);
                    String empNumber = applyBillDetailObj.getString("employee.empnumber");
                    String adjfileNumber = applyBillDetailObj.getString("adjfile.number");
                    String itemName = applyBillDetailObj.getString("standarditem.name");
                    // Arguments follow the template's positions: employee number, item name,
                    // adjustment file number, then structure name. This check adds only a
                    // bill-level error and does not mark the row in applyBillEntryValidateMap.
                    String errorMsg = String.format(Locale.ROOT, itemNotBelongToStdScmMsg, empNumber, itemName, adjfileNumber, stdScmName);
                    errorMsgSet.add(errorMsg);
                }
            }
        }

        if (errorMsgSet.size() > 0) {
            errorMsgSet.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
        }
    }

    /**
     * 人员信息是否有更新及是否有匹配
     *
     * @param dataEntity
     */
    private void checkPersonInfoAndMatch(ExtendedDataEntity dataEntity, Map<String, DynamicObject> matchResultMap, List<DynamicObject> entryObjList) {

        // Without match results there is nothing to compare, so no prompt is shown.
        if (matchResultMap == null || matchResultMap.size() == 0) {
            return;
        }

        String messageTitle = MessageFormat.format(
                ResManager.loadKDString("未点击更新人员信息及匹配", "ApplyBillSaveValidator_4", "swc-hcdm-opplugin"),
                getOperationName());

        String tempMessage = ResManager.loadKDString(
                "档案编号（{0}）: {1}（{2}）的档案版本有变化，若直接点击保存则以页面展示的人员信息及定调薪数据落存，若先点击更新人员信息及匹配再点击保存，则以更新及匹配成功的人员信息及定调薪数据落存。",
                "ApplyBillSaveValidator_5", "swc-hcdm-opplugin");

        Set<String> errorMsgSet = new HashSet<>(16);
        for (DynamicObject entryObj : entryObjList) {
            // The key must be built in the same "fileId#itemId" form as the keys of the map
            // returned by checkEffectiveDate, or no row will find its match.
            String unionId = entryObj.getString("adjfile.id") + "#" + entryObj.getString("standarditem.id");
            DynamicObject adjFileVObj = matchResultMap.get(unionId);
            if (SWCObjectUtils.isEmpty(adjFileVObj)) {
                continue;
            }
            long adjFileVId = entryObj.getLong("adjfilev.id");
            long matchAdjFileVId = adjFileVObj.getLong("id");
            // 存在需同步
            if (adjFileVId != matchAdjFileVId && adjFileVId != 0 && matchAdjFileVId != 0) {
                String fileNumber = entryObj.getString("adjfile.number");
                String empName = entryObj.getString("employee.name");
                String empNumber = entryObj.getString("employee.empnumber");
                String message = MessageFormat.format(tempMessage, fileNumber, empName, empNumber);
                errorMsgSet.add(message);
            }
        }
        boolean approveWfPageFlag = CommonHcdmBizHelper.isFromWfPage(getOption());
        // The prompt is not a fatal error. It appears only if no bill in this validation has
        // failed so far, the call is not from the workflow page, and the entity is hcdm_applybill.
        // Its answer is not read here.
        if (!errorMsgSet.isEmpty() && getFalseDataEntities().size() == 0 && !approveWfPageFlag
                && "hcdm_applybill".equals(this.entityKey)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : errorMsgSet.stream().distinct().collect(Collectors.toList())) {
                // Messages come from a HashSet, so their order in the prompt is unspecified;
                // "<br>" separates them as HTML line breaks.
                stringBuilder.append(msg).append("<br>");
            }
            CommonHcdmBizHelper.showInteractionMessageInOp(getOption(),
                    messageTitle,
                    stringBuilder.toString());
        }
    }

    protected boolean checkExRateChanged(ExtendedDataEntity extendedDataEntity, List<DynamicObject> applyBillDetailColl,
                                         AdjAttributionTypeEnum adjAttributionType) {

        // A bill that already has fatal errors is not offered a rate recalculation; returning
        // false also skips the database lookup.
        if (this.getFalseDataEntities().contains(extendedDataEntity)) {
            return false;
        }

        String messageTitle = MessageFormat.format(
                ResManager.loadKDString("所选汇率日期的汇率在“{0}”发生变化", "ApplyBillSaveValidator_2", "swc-hcdm-opplugin"),
                getOperationName());
        String tempMessage = ResManager.loadKDString(
                "{0}: {1}（{2}）汇率已变化，若需重新计算，请点击计算按钮，若无需重新计算确定即可。",
                "ApplyBillSaveValidator_3", "swc-hcdm-opplugin");

        boolean hasChanged = false;
        DynamicObject billEntity = extendedDataEntity.getDataEntity();

        Map<String, BigDecimal> calExrateMap = new HashMap<>(16);
        // 计算汇率发生变化的定调薪明细数据
        DynamicObjectCollection applyBillDetailRow = ApplyBillValidateHelper.getExRateChangedRowFromDb(billEntity, calExrateMap, applyBillDetailColl);
        ArrayList<String> msgList = Lists.newArrayListWithExpectedSize(applyBillDetailRow.size());
        if (!applyBillDetailRow.isEmpty()) {
            hasChanged = true;

            for (DynamicObject applyBillDetailObj : applyBillDetailRow) {
                String fileNumber = applyBillDetailObj.getString("adjfile.number");
                String empName = applyBillDetailObj.getString("employee.name");
                String empNumber = applyBillDetailObj.getString("employee.empnumber");
                String message = MessageFormat.format(tempMessage, fileNumber, empName, empNumber);
                msgList.add(message);
            }
        }
        // hasChanged is true exactly when changed rows were found, and then msgList is non-empty
        // too. The return value reports the change whether or not the prompt could be shown.
        if (hasChanged) {
            boolean approveWfPageFlag = CommonHcdmBizHelper.isFromWfPage(getOption());
            if (!msgList.isEmpty() && getFalseDataEntities().size() == 0 && !approveWfPageFlag
                    && "hcdm_applybill".equals(this.entityKey)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String msg : msgList.stream().distinct().collect(Collectors.toList())) {
                    stringBuilder.append(msg).append("<br>");
                }
                boolean isInteractResult = CommonHcdmBizHelper.showInteractionMessageInOp(getOption(),
                        messageTitle,
                        stringBuilder.toString());
                // A true answer from the prompt makes the recalculated rates be written into the
                // rows being saved. Rows with no recalculated value keep their current rate.
                if (isInteractResult) {
                    for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
                        // The key must match the '_'-joined form the helper used when filling
                        // calExrateMap. A row whose key was not filled is left unchanged.
                        String unionId = applyBillDetailObj.getString("employee.id") + "_" + applyBillDetailObj.getString("standarditem.id");
                        BigDecimal calExrateVal = calExrateMap.get(unionId);
                        if (calExrateVal != null) {
                            applyBillDetailObj.set(DecAdjApprConstants.KEY_EXRATEVALUE, calExrateVal);
                        }
                    }
                }
            }
        }

        return hasChanged;
    }

    /**
     * Protected, so a subclass can replace the effective-date logic. Whatever map it returns is
     * fed straight into checkPersonInfoAndMatch under the "fileId#itemId" key form.
     */
    protected Map<String, DynamicObject> checkEffectiveDate(ExtendedDataEntity extendedDataEntity, List<DynamicObject> applyBillDetailColl, AdjAttributionTypeEnum adjAttributionType) {

        // 检查是否匹配当前有效版本的定调薪档案
        return checkAdjFileVersionMatchInfo(extendedDataEntity, applyBillDetailColl);
    }

    private void checkSalBsledDate(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl) {

        List<String> errorMessageList = new ArrayList<>(applyBillDetailColl.size());

        String msgTpl = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。",
                "ApplyBillBaseValidator_5", "swc-hcdm-opplugin");
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String empNumber = applyBillDetailObj.getString("employee.empnumber");

            Date entBsed = applyBillDetailObj.getDate("startdate");
            Date entBsled = applyBillDetailObj.getDate("enddate");

            // Only an end date strictly before the start date fails; equal dates pass, and a row
            // missing either date is not checked. For example, an end one day before the start
            // marks the row and produces one message.
            if (entBsed != null && entBsled != null && entBsled.compareTo(entBsed) < 0) {
                // Dates are formatted with the display settings of the adjustment file's bsed and
                // bsled fields, so the message matches how those dates appear elsewhere.
                String formatEntBsed = SWCInteDateTimeUtil.formatDate("hcdm_adjfileinfo", "bsed", entBsed);
                String formatEntBsled = SWCInteDateTimeUtil.formatDate("hcdm_adjfileinfo", "bsled", entBsled);
                ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj, this.applyBillEntryValidateMap);
                errorMessageList.add(String.format(Locale.ROOT, msgTpl, empNumber, formatEntBsed, formatEntBsled));
            }
        }

        // Two rows for the same employee with the same dates give the same text, so removing
        // duplicates shows it once.
        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
        errorMessageList.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
    }


    protected void checkStandardItemRepeat(ExtendedDataEntity extendedDataEntity,
                                           List<DynamicObject> applyBillDetailColl) {
        Set<String> stdItemSet = new HashSet<>(16);
        List<String> errorMessageList = new ArrayList<>(applyBillDetailColl.size());

        String msgTpl = ResManager.loadKDString("档案编号（%1$s）:定调薪项目%2$s重复，请调整。",
                "ApplyBillBaseValidator_4", "swc-hcdm-opplugin");
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {

            String adjFileNumber = applyBillDetailObj.getString("adjfile.number");
            String stdItemId = applyBillDetailObj.getString("standarditem.id");
            String stdItemName = applyBillDetailObj.getString("standarditem.name");
            String adjFileId = applyBillDetailObj.getString("adjfile.id");

            // Rows lacking an item or a file are not compared, so they never count as duplicates.
            if (SWCStringUtils.isNotEmpty(stdItemId) && SWCStringUtils.isNotEmpty(adjFileId)) {

                // The first row for a given item and file pair is accepted, and every later row
                // with the same pair is marked and reported. For example, three rows of one item
                // in one file mark the second and third.
                if (!stdItemSet.add(stdItemId + adjFileId)) {
                    String errorMsg = String.format(Locale.ROOT, msgTpl, adjFileNumber, stdItemName);
                    ApplyBillValidateHelper.setApplyBillEntryValidateMap(extendedDataEntity, applyBillDetailObj,
                            this.applyBillEntryValidateMap);
                    errorMessageList.add(errorMsg);
                }
            }
        }
        stdItemSet.clear();

        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
        errorMessageList.forEach(errorMsg -> addFatalErrorMessage(extendedDataEntity, errorMsg));
    }

    /**
     * 校验档案关联的任职信息是否有效
     *
     * @param dataEntity
     * @param applyBillDetailColl
     */
    private void checkEmpposorgrelAvailable(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl) {
        Set<Long> employeeIdSet = new HashSet<>(16);
        // Only positive employee ids from the row's file version are collected, and they are used
        // to load that employee's position relations through ApplyBillService.
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            long employeeId = applyBillDetailObj.getLong("adjfilev.employee.id");
            if (employeeId > 0) {
                employeeIdSet.add(employeeId);
            }
        }

        ApplyBillService applyBillService = new ApplyBillService();
        DynamicObjectCollection empPosOrgRelColl = applyBillService.getEmpPosOrgRelInfoByEmployeeId(employeeIdSet);
        Set<Long> empPosOrgRelIdSet = new HashSet<>(16);
        for (DynamicObject empPosOrgRelObj : empPosOrgRelColl) {
            empPosOrgRelIdSet.add(empPosOrgRelObj.getLong("id"));
        }

        String messageTpl = ResManager.loadKDString("工号（%1$s）：档案关联的任职已废弃，请调整。",
                "ApplyBillSaveValidator_14", "swc-hcdm-opplugin");
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {

            String number = applyBillDetailObj.getString("employee.empnumber");
            long empPosOrgRelId = applyBillDetailObj.getLong("adjfilev.empposorgrel.id");

            // A row fails when its file version points at a position relation that was not
            // returned for its employee. Rows with no relation (id 0) pass.
            if (empPosOrgRelId != 0 && !empPosOrgRelIdSet.contains(empPosOrgRelId)) {
                ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                        this.applyBillEntryValidateMap);
                addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, messageTpl, number));
                // The loop stops at the first failure, so at most one row per batch is marked and
                // reported, even if several rows point at missing relations.
                break;
            }
        }
    }

    /**
     * 检查汇率是否有效
     */
    private void checkExRateDataNotSet(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl,
            AdjAttributionTypeEnum adjAttributionType) {
        List<String> errorMessageList = new ArrayList<>(applyBillDetailColl.size());
        String messageTpl =
                ResManager.loadKDString(
                        "%1$s（%2$s）：汇率表中未找到%3$s的汇率，请前往基础资料＞公共数据＞汇率进行设置。",
                        "DecAdjApprValidateHelper_11", "swc-hcdm-business");

        Date rateDate = dataEntity.getDataEntity().getDate("exchangeratedate");
        long excTableId = dataEntity.getDataEntity().getLong("exctable.id");
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String empName = applyBillDetailObj.getString("employee.name");
            String empNumber = applyBillDetailObj.getString("employee.empnumber");
            // 比较定调薪明细的标准货币和货币是否不同
            DynamicObject stdCurrency = applyBillDetailObj.getDynamicObject("stdcurrency");
            // Rows without a standard currency have no conversion to check and are skipped.
            if (SWCObjectUtils.isEmpty(stdCurrency)) {
                continue;
            }
            DynamicObject currency = applyBillDetailObj.getDynamicObject("currency");
            // A rate is looked up only when the row's currency differs from its standard currency
            // and the bill names an exchange table. Every row's conversion uses the bill's single
            // exchange-rate date.
            if (stdCurrency.getLong("id") != currency.getLong("id") && excTableId != 0) {
                // The key runs from the row's currency to the standard currency in the bill's
                // table, and the lookup goes through the inherited rateManager.
                ExchangeRateInfo exRateInfo = rateManager.getExRate(
                        new ExchangeRateKey(currency.getLong("id"), stdCurrency.getLong("id"), rateDate.getTime(),
                                excTableId));
                // 从汇率表中取出的汇率为空，则不匹配
                if (exRateInfo == null) {
                    // The message names the pair as standard currency -> currency, the reverse of
                    // the order in the lookup key.
                    String currencyStr = String.join("->", stdCurrency.getString("name"),
                            currency.getString("name"));
                    String finalMsg = String.format(Locale.ROOT, messageTpl, empName, empNumber, currencyStr);
                    errorMessageList.add(finalMsg);
                    ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                            this.applyBillEntryValidateMap);
                }
            }
        }
        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
        errorMessageList.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
    }

    /**
     * 非按职级取值的定调薪项目需在标准表的项目中存在
     */
    private void checkGradeRankRangeAndStdTableItem(ExtendedDataEntity dataEntity,
            List<DynamicObject> applyBillDetailColl) {
        List<String> errorMessageList = new ArrayList<>(applyBillDetailColl.size());
        // 获取标准表的id列表
        Set<Long> stdTableVIdSet = applyBillDetailColl.stream().map(obj -> obj.getLong("salarystdv.id")).collect(Collectors.toSet());
        Set<Long> stdScmIdSet = applyBillDetailColl.stream().map(obj -> obj.getLong("stdscmv.id")).collect(Collectors.toSet());

        DynamicObject[] stdScmInfos = ApplyBillCommonHelper.getStdScmInfo(stdScmIdSet);
        Map<Long, Set<Long>> stdScmIdToStdTabIdMap = new HashMap<>(16);
        if (stdScmInfos != null && stdScmInfos.length > 0) {
            // Each returned object carries one salary standard id on its entry, so a structure
            // version with several standards gives several objects. They are grouped by structure
            // id, and zero ids are dropped.
            for (DynamicObject stdScmInfo : stdScmInfos) {
                long stdScmId = stdScmInfo.getLong("id");
                long stdTableId = stdScmInfo.getLong("entryentity.salarystandard.id");
                if (stdTableId != 0) {
                    Set<Long> stdTableIdSet = stdScmIdToStdTabIdMap.get(stdScmId);
                    if (stdTableIdSet == null) {
                        stdTableIdSet = new HashSet<>(16);
                    }
                    stdTableIdSet.add(stdTableId);
                    stdScmIdToStdTabIdMap.put(stdScmId, stdTableIdSet);
                }
            }
        }
        if (stdScmIdToStdTabIdMap.size() > 0) {
            for (Map.Entry<Long, Set<Long>> entry : stdScmIdToStdTabIdMap.entrySet()) {
                stdTableVIdSet.addAll(entry.getValue());
            }
        }
        //  思路：遍历定调薪明细拿到标准表id，判断定调薪项目是否在标准表项目里
        Map<Long, Set<Long>> stdTabIdToStdItemIdMap = ApplyBillCommonHelper.getStdTabToStdItemMap(stdTableVIdSet);
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String matchType = applyBillDetailObj.getString("matchtype");
            // Rows without a match type, and rows matched by grade rank (compared
            // case-insensitively), are not checked here.
            if (SWCStringUtils.isEmpty(matchType) || ApplyBillConstants.MatchType.GRADE_RANK.equalsIgnoreCase(matchType)) {
                continue;
            }
            long stdTableVId = applyBillDetailObj.getLong("salarystdv.id");
            Set<Long> stdItemIdSet = stdTabIdToStdItemIdMap.get(stdTableVId);
            long stdItemId = applyBillDetailObj.getLong("standarditem.id");
            String adjFileNumber = applyBillDetailObj.getString("adjfile.number");
            String empName = applyBillDetailObj.getString("employee.name");
            String empNumber = applyBillDetailObj.getString("employee.empnumber");
            // A row fails only when it names a table, the table's item set was loaded, and the
            // row's item is missing from that set. A table with no loaded item set lets the row
            // pass.
            if ((stdTableVId != 0) && stdItemIdSet != null && !stdItemIdSet.contains(stdItemId)) {
                String stdItemName = applyBillDetailObj.getString("standarditem.name");
                String stdTableName = applyBillDetailObj.getString("salarystdv.name");
                String errorMsg = MessageFormat.format(ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的{3}未包含在{4}中，无法进行标准表匹配，请先检查数据。",
                        "ApplyBillSaveValidator_16", "swc-hcdm-opplugin"),
                        adjFileNumber, empName, empNumber, stdItemName, stdTableName);
                ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                        this.applyBillEntryValidateMap);
                errorMessageList.add(errorMsg);
            }
        }

        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
        errorMessageList.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
    }

    /**
     * 按人员属性或标准数据取值的定调薪项目需要通过标准表对照人员信息匹配
     *
     * @param dataEntity
     * @param applyBillDetailColl
     */
    private void checkMatchStdRange(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl) {
        // key = 档案编号; value = 匹配标准表失败的项目名称集合
        Map<String, Set<String>> errorAdjFileToItemMap = new HashMap<>(applyBillDetailColl.size());
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String matchType = applyBillDetailObj.getString("matchtype");
            // Only rows matched by person property or by standard data value are checked here;
            // every other match type passes through.
            if (!(SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.PERSON_PROP)) &&
                    !(SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.STD_DATA_VALUE))
            ) {
                continue;
            }
            DynamicObject salaryStdDyObj = applyBillDetailObj.getDynamicObject("salarystdv");
            DynamicObject stdItemDyObj = applyBillDetailObj.getDynamicObject("standarditem");
            // A row of either match type that has no standard table is recorded as a failure, and
            // nothing more is checked for it.
            if (SWCObjectUtils.isEmpty(salaryStdDyObj)) {
                buildStdTableNullMsg(dataEntity, applyBillDetailObj, stdItemDyObj, errorAdjFileToItemMap);
                continue;
            }
            String gradeRankRange = applyBillDetailObj.getString("graderankrange");
            // Person-property matching also needs a grade-rank range. Standard-data-value rows
            // with a table pass even when the range is empty.
            if (SWCStringUtils.isEmpty(gradeRankRange) && (
                    SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.PERSON_PROP))
            ) {
                buildStdTableNullMsg(dataEntity, applyBillDetailObj, stdItemDyObj, errorAdjFileToItemMap);
            }
        }

        if (errorAdjFileToItemMap.size() == 0) {
            return;
        }

        String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的{3}薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。",
                "ApplyBillSaveValidator_20", "swc-hcdm-opplugin");
        // key = 档案编号; value = 定调薪明细
        Map<String, DynamicObject> applyBillDetailMap = new HashMap<>(applyBillDetailColl.size());
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String adjFileNumber = applyBillDetailObj.getString("adjfile.number");
            // When a file number appears on several rows, the last row wins. Its employee name and
            // number are used in that file's message.
            applyBillDetailMap.put(adjFileNumber, applyBillDetailObj);
        }

        // 获取匹配标准表失败的定调薪行信息
        for (Map.Entry<String, Set<String>> entry : errorAdjFileToItemMap.entrySet()) {
            String adjFileNumber = entry.getKey();

            DynamicObject applyBillDetailObj = applyBillDetailMap.get(adjFileNumber);
            if (applyBillDetailObj == null) {
                continue;
            }
            // All failed item names of one file are gathered into a single message, each wrapped
            // in 【】 and joined with 、. For example, items A and B give "【A】、【B】"; their order
            // comes from a HashSet and is not fixed.
            StringBuilder itemNameSb = new StringBuilder();
            Set<String> itemNameSet = entry.getValue();
            if (itemNameSet == null || itemNameSet.size() == 0) {
                continue;
            } else if (itemNameSet.size() == 1) {
                List<String> itemNameList = new ArrayList<>(itemNameSet);
                itemNameSb.append('【').append(itemNameList.get(0)).append('】');
            } else if (itemNameSet.size() > 1) {
                List<String> itemNameList = new ArrayList<>(itemNameSet);
                itemNameSb.append('【').append(itemNameList.get(0)).append('】');
                for (int i = 1; i < itemNameList.size(); i++) {
                    itemNameSb.append('、');
                    itemNameSb.append('【').append(itemNameList.get(i)).append('】');
                }
            }

            String empName = applyBillDetailObj.getString("employee.name");
            String empNumber = applyBillDetailObj.getString("employee.empnumber");

            addFatalErrorMessage(dataEntity,
                    MessageFormat.format(errorMsg, adjFileNumber, empName, empNumber, itemNameSb.toString()));
        }
    }

    /**
     * Groups failing item names by adjustment file number, so each file gets one message, and
     * marks the row in applyBillEntryValidateMap. The Set keeps a single copy of an item name that
     * fails on several rows of one file.
     */
    private void buildStdTableNullMsg(ExtendedDataEntity dataEntity, DynamicObject applyBillDetailObj, DynamicObject stdItemDyObj, Map<String, Set<String>> errorAdjFileToItemMap) {
        String adjFileNumber = applyBillDetailObj.getString("adjfile.number");
        String itemName = stdItemDyObj.getString("name");
        Set<String> itemNameSet = errorAdjFileToItemMap.get(adjFileNumber);
        if (itemNameSet == null) {
            itemNameSet = new HashSet<>(16);
        }
        itemNameSet.add(itemName);
        errorAdjFileToItemMap.put(adjFileNumber, itemNameSet);

        ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj, this.applyBillEntryValidateMap);
    }

    /**
     * 校验定调薪明细行的必录项
     *
     * @param dataEntity
     * @param applyBillDetailColl
     * @param attributionType
     */
    private void checkEntryRowMustInput(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl,
                                        AdjAttributionTypeEnum attributionType) {
        // The helper both builds the messages and marks the failing rows in the shared map it
        // receives. Removing duplicates keeps one message when several rows miss the same field in
        // the same way.
        List<String> errorMessageList = ApplyBillValidateHelper.validateEntryRowMustInputForPerson(dataEntity,
                applyBillDetailColl, attributionType, this.applyBillEntryValidateMap);

        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
        errorMessageList.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
    }

}
