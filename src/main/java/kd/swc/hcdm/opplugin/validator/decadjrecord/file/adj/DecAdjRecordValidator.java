/*
 * Runs the save-time checks for salary adjustment records and attaches a message to each record
 * that fails one. `validate` returns at once for the delete operation or when the
 * `swcSkipSaveCheck` option is "true". Otherwise it passes the same batch of records through five
 * checks in a fixed order, and none of them stops the others. A record can therefore collect
 * several messages. The checks that need stored data first gather ids from the whole batch, query
 * once, and then test each record against the lookup maps they built.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.file.adj;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;
import kd.swc.hcdm.business.domain.applybill.ApplyBillService;
import kd.swc.hcdm.business.domain.decadj.fetchdata.enums.NearByFetchTypeEnum;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileInfoServiceHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 调薪记录保存校验
 */
public class DecAdjRecordValidator extends SWCDataBaseValidator {

    private final Log logger = LogFactory.getLog(DecAdjRecordValidator.class);

    /**
     * Only these fields are bounds-checked. A null value in any of them is skipped, not rejected.
     */
    private static final String[] CHECK_AMOUNT_LIMIT_FIELDS = {"amount", "actualamount", "actualrange", "salarypercent", "salaryseeprate"};
    /**
     * The limit is exclusive. The test is compareTo >= 0, so 9999999999999.99 passes while
     * 10000000000000 itself fails.
     */
    private static final BigDecimal AMOUNT_FIELD_MAX_VALUE = new BigDecimal("10000000000000");

    @Override
    public void validate() {
        // 删除操作或通过参数设置跳过保存校验时不校验
        String operateKey = this.getOperateKey();
        // The option is read as a string that defaults to "false". Only the exact text "true"
        // skips the checks.
        String isIgnore = this.getOption().getVariableValue("swcSkipSaveCheck", "false");
        if ("delete".equals(operateKey) || "true".equals(isIgnore)) {
            return;
        }

        // Every check receives the same array. The amount check runs first, but its fatal errors
        // do not prevent the later checks from running.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 校验定调薪值溢出
        checkAmountFieldLimit(dataEntities);
        // 校验生效日期不早于档案第一次定调薪生效日期，向后取数时不校验
        checkEarlierFileFirstBsed(dataEntities);
        // 校验使用档案的异动，档案关联的任职记录是否可用
        checkEmpposorgrelAvailable(dataEntities);
        // 校验档案使用的定调项目，在薪酬体系中存在并且应用范围是否正确
        checkStdScmAndAppScopeExistsItem(dataEntities);
        // 校验定调薪匹配标准的字段是否为空
        checkMatchStdRange(dataEntities);
    }

    /**
     * Compares each record's start date with the first effective date stored on its adjustment
     * file.
     */
    private void checkEarlierFileFirstBsed(final ExtendedDataEntity[] dataEntities) {
        AdjFileInfoServiceHelper adjFileInfoServiceHelper = new AdjFileInfoServiceHelper();
        String nearByFetchType = adjFileInfoServiceHelper.getNearByFetchType();
        // Both backward fetch types disable this check entirely.
        if (NearByFetchTypeEnum.BACKWARD.getCode().equals(nearByFetchType) || NearByFetchTypeEnum.BACKWARD_ONLY_FIRST.getCode().equals(nearByFetchType)) {
            return;
        }
        // 工号{0}：当前所选生效日期下，员工定调薪档案不可用，请调整。
        final String errorMsg = ResManager.loadKDString("工号{0}：当前所选生效日期下，员工定调薪档案不可用，请调整。", "DecAdjRecordValidator_5", "swc-hcdm-opplugin", new Object[0]);
        // 档案id
        Set<Long> adjFileIds = Arrays.stream(dataEntities).map(ext -> ext.getDataEntity().getLong("adjfile.id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("id", "in", adjFileIds);
        // One query covers every file id in the batch. Records without a file add 0 to the id set,
        // which matches nothing.
        DynamicObject[] adjFiles = helper.queryOriginalArray("id,firstbsed,employee.empnumber", new QFilter[]{filter});
        // If no file is found, no record receives a message from this check.
        if (SWCArrayUtils.isEmpty(adjFiles)) {
            return;
        }
        // On a duplicate file id, the merge function keeps the first value. Both maps are keyed by
        // file id, not version id.
        Map<Long, Date> adjFileFirstBsedMap = Arrays.stream(adjFiles).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("firstbsed"), (k1, k2) -> k1));
        Map<Long, String> adjFileEmpNumberMap = Arrays.stream(adjFiles).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("employee.empnumber"), (k1, k2) -> k1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long adjFileVId = data.getLong("adjfilev.id");
            long adjFileBoId = data.getLong("adjfile.id");
            // A record is skipped only when both the version id and the file id are 0. A record
            // with just one of them set is still checked.
            if (adjFileVId == 0 && adjFileBoId == 0) {
                // 未关联调薪档案时不校验
                continue;
            }
            Date startDate = data.getDate("startdate");
            // The lookup uses `adjfile.id`, even when the record is linked through `adjfilev`.
            Date firstBsed = adjFileFirstBsedMap.get(data.getLong("adjfile.id"));
            if (SWCDateTimeUtils.dayBefore(startDate, firstBsed)) {
                // The message names the employee number taken from the queried file. It is an
                // ordinary message, not a fatal one.
                addMessage(dataEntity, MessageFormat.format(errorMsg, adjFileEmpNumberMap.get(adjFileBoId)));
            }
        }

    }

    /**
     * Checks each record against each limited field in turn, so a record gets one fatal message
     * per field at or above the limit.
     */
    private void checkAmountFieldLimit(final ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entryObj = dataEntity.getDataEntity();
            for (String fieldKey : CHECK_AMOUNT_LIMIT_FIELDS) {
                BigDecimal fieldValue = entryObj.getBigDecimal(fieldKey);
                if (fieldValue != null && fieldValue.compareTo(AMOUNT_FIELD_MAX_VALUE) >= 0) {
                    IDataEntityProperty property = entryObj.getDataEntityType().getProperties().get(fieldKey);
                    // The field's display name comes from the entity metadata, so the message
                    // shows the field's label rather than its key.
                    String fieldName = property.getDisplayName().getLocaleValue();
                    // 定调薪信息的【{0}】值超出最大值（{1}）。
                    String errorMsg = ResManager.loadKDString("定调薪信息的【{0}】值超出最大值（{1}）。",
                            "DecAdjRecordValidator_1",
                            "swc-hcdm-opplugin",
                            new Object[]{fieldName, AMOUNT_FIELD_MAX_VALUE.toString()});
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * Checks that the position relation linked to a record's adjustment file version is still
     * among the employee's current position relations.
     */
    private void checkEmpposorgrelAvailable(final ExtendedDataEntity[] dataEntities) {
        // 表头人员信息
        Set<Long> employeeIdSet = Arrays.stream(dataEntities).map(ext -> ext.getDataEntity().getLong("employee.id")).collect(Collectors.toSet());
        // 调薪档案信息
        Set<Long> adjfilevIdSet = Arrays.stream(dataEntities).map(ext -> ext.getDataEntity().getLong("adjfilev.id")).collect(Collectors.toSet());
        ApplyBillService applyBillService = new ApplyBillService();
        // 获取每个人员当前的任职信息
        DynamicObjectCollection empPosOrgRelColl = applyBillService.getEmpPosOrgRelInfoByEmployeeId(employeeIdSet);
        // 获取档案对应的人员任职信息
        DynamicObjectCollection fileEmpPosOrgRelColl = applyBillService.getEmpPosOrgRelInfoByAdjFilevId(adjfilevIdSet);
        // 当前任职id
        Set<Long> empPosOrgRelIdSet = empPosOrgRelColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 档案任职id
        Map<Long, Long> fileEmpPosOrgRelIdMap = new HashMap<>(adjfilevIdSet.size());
        // The map is keyed by each returned row's id. Further down, that key is matched against
        // the record's `adjfilev` id, and the value is the id of the row's `empposorgrel`
        // reference.
        for (DynamicObject dynamicObject : fileEmpPosOrgRelColl) {
            Long empPosOrgRelId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dynamicObject, "empposorgrel");
            fileEmpPosOrgRelIdMap.put(dynamicObject.getLong("id"), empPosOrgRelId);
        }
        // 档案关联的任职已废弃，请调整。
        final String messageTpl = ResManager.loadKDString("{0}（{1}）：档案关联的任职已废弃，请调整。", "DecAdjRecordValidator_3", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            long adjFileVid = record.getLong("adjfilev.id");
            // 定调薪档案为空，以表头任职信息为准
            if (adjFileVid == 0) {
                // A record without a file version relies on the position data in its header, so
                // nothing is checked for it.
                continue;
            }
            Long adjFilevId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(record, "adjfilev");
            // If the version has no map entry, get returns null and the set does not contain it,
            // so the record is flagged as well.
            if (!empPosOrgRelIdSet.contains(fileEmpPosOrgRelIdMap.get(adjFilevId))) {
                addMessage(dataEntity, MessageFormat.format(messageTpl, record.getString("employee.name"), record.getString("employee.empnumber")));
            }
        }
    }

    /**
     * Checks that the standard item used by each record exists in the file's pay structure under
     * the right application scope. New records and edited records need different scopes.
     */
    private void checkStdScmAndAppScopeExistsItem(final ExtendedDataEntity[] dataEntities) {

        // 档案编号（{0}）：薪酬体系未包含或薪酬体系应用范围未设置“{1}”。
        final String messageTpl = ResManager.loadKDString("档案编号（{0}）：薪酬体系未包含或薪酬体系应用范围未设置“{1}”。",
                "DecAdjRecordValidator_4", "swc-hcdm-opplugin", new Object[0]);
        // 因为调薪记录保存校验还兼顾修改保存校验，这里拆成新增和修改的记录，分别按不同的应用范围校验，具体可以查看应用范围的枚举
        Set<Long> recordIdsOfAdd = Arrays.stream(dataEntities).map(ext -> ext.getDataEntity().getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        QFilter filter = new QFilter("id", "in", recordIdsOfAdd);
        // Only ids already stored in `hcdm_decadjrecord` come back. These mark the records being
        // edited.
        DynamicObject[] recordsInDB = helper.queryOriginalArray("id", new QFilter[]{filter});
        Set<Long> recordIdsOfModify = Arrays.stream(recordsInDB).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(recordIdsOfModify)) {
            // After this removal, `recordIdsOfAdd` holds only ids that are not yet stored. A
            // record counts as new exactly when its id is in this set.
            recordIdsOfAdd.removeAll(recordIdsOfModify);
        }

        List<StandardItemExistParam> stdItemParamsOfAdd = new ArrayList<>(recordIdsOfAdd.size());
        List<StandardItemExistParam> stdItemParamsOfModify = new ArrayList<>(recordIdsOfModify.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            // Parameters are built for every record, including those with no file version. Those
            // records are then ignored in the loop below.
            StandardItemExistParam param = new StandardItemExistParam(record.getLong("adjfilev.id"), record.getLong("standarditem.id"));
            if (recordIdsOfAdd.contains(record.getLong("id"))) {
                stdItemParamsOfAdd.add(param);
            } else {
                stdItemParamsOfModify.add(param);
            }
        }
        // New records are checked with the apply-bill scope and edited records with the
        // adjustment-record scope. Each group takes one service call.
        Map<String, Boolean> stdItemExistsOfAddMap = getStdItemExistsMap(stdItemParamsOfAdd, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());
        Map<String, Boolean> stdItemExistsOfModifyMap = getStdItemExistsMap(stdItemParamsOfModify, StdScmItemApplicationScopeEnum.APP_SCOPE_DECADJRECORD.getCode());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            long adjFileVid = record.getLong("adjfilev.id");
            // 定调薪档案为空，无需校验
            if (adjFileVid == 0) {
                continue;
            }
            Long recordId = record.getLong("id");
            // The key must match the format built in `getStdItemExistsMap`. For example, version
            // 1001 with item 2002 gives "1001_2002".
            String key = adjFileVid + "_" + record.getLong("standarditem.id");
            // A key missing from the result map counts as not existing, so the record is flagged.
            boolean isExists = recordIdsOfAdd.contains(recordId)
                    ? stdItemExistsOfAddMap.getOrDefault(key, Boolean.FALSE)
                    : stdItemExistsOfModifyMap.getOrDefault(key, Boolean.FALSE);
            if (!isExists) {
                addMessage(dataEntity, MessageFormat.format(messageTpl, record.getString("adjfile.number"), record.getString("standarditem.name")));
            }
        }
    }

    /**
     * Only records linked to a file version with the person-property or standard-data-value match
     * type are checked here.
     */
    private void checkMatchStdRange(final ExtendedDataEntity[] dataEntities) {
        // 保存调薪记录时，定调薪匹配标准的字段为空，给出错误提示
        // {0}薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。
        final String messageTpl = ResManager.loadKDString("{0}薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。", "DecAdjRecordValidator_6", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            long adjFileVid = record.getLong("adjfilev.id");
            // 定调薪档案为空，无需校验
            if (adjFileVid == 0) {
                continue;
            }
            String matchType = record.getString("matchtype");
            if (DecAdjRecordConstants.MatchType.PERSON_PROP.equals(matchType) || DecAdjRecordConstants.MatchType.STD_DATA_VALUE.equals(matchType)) {
                DynamicObject salaryStdv = record.getDynamicObject("salarystdv");
                String gradeRankRange = record.getString("graderankrange");
                // An empty salary standard version fails both match types. An empty grade-rank
                // range fails only the person-property type. For example, a standard-data-value
                // record with a standard version but no range passes.
                if (SWCObjectUtils.isEmpty(salaryStdv) || (SWCStringUtils.isEmpty(gradeRankRange) && DecAdjRecordConstants.MatchType.PERSON_PROP.equals(matchType))) {
                    addMessage(dataEntity, MessageFormat.format(messageTpl, record.getString("standarditem.name")));
                }
            }
        }

    }

    /**
     * Calls the standard item check service once and turns its results into a map from
     * "adjfilevId_standardItemId" to whether the pay structure contains the item.
     */
    private Map<String, Boolean> getStdItemExistsMap(List<StandardItemExistParam> params, String appScope) {
        Map<String, Boolean> stdItemExistsMap = new HashMap<>(16);
        IHcdmCommonSpiService hcdmCommonService = new HcdmCommonSpiServiceImpl();
        List<StandardItemExistResult> stdItemResultList = hcdmCommonService.standardItemCheck(params, appScope);
        // If the service returns an empty list, the map stays empty, and every key looked up later
        // defaults to false.
        if (CollectionUtils.isNotEmpty(stdItemResultList)) {
            // When the same key appears twice, the first result wins.
            stdItemExistsMap = stdItemResultList.stream().collect(Collectors.toMap(res -> res.getAdjFileVId() + "_" + res.getStandardItemId(), StandardItemExistResult::isStdScmExist, (k1, k2) -> k1));
        }
        return stdItemExistsMap;
    }

}
