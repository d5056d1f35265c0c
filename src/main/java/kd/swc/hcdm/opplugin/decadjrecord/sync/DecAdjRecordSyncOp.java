/*
 * Writes synced change records for the hcdm_decadjrecord entity. Before the transaction ends, each
 * record gets its full hsbs_employee object and, when it has no adjustment file, one matched by
 * employee, organization and country; records left unmatched go to the shared errorRecords list.
 * When the transaction ends, the remaining records are grouped by file and standard item, sorted
 * by start date, and saved in rounds that hold at most one record per group. Each round matches
 * the file version, person data, standard table and amount through PersonAdjHelper, drops records
 * that gain error messages, fills in the matched values and invokes the save operation.
 */
package kd.swc.hcdm.opplugin.decadjrecord.sync;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadjrecord.AdjFileAndRecordCommonHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 变动记录数据写入
 */
public final class DecAdjRecordSyncOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(DecAdjRecordSyncOp.class);

    /**
     * Records rejected at any step, shared by both transaction callbacks and every save round;
     * they are left out of later rounds and of the final save, and the list is cleared only at the
     * end of endOperationTransaction.
     */
    private List<DynamicObject> errorRecords = new ArrayList<>(10);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch skips both employee loading and file matching.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 将员工信息放入变动记录
        Set<Long> employeeIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", employeeIds);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_employee");
        // Loads every hsbs_employee property so that each record carries the full employee object,
        // not only its id.
        DynamicObject[] employees = empHelper.load(SWCEntityServiceHelper.getSelectProperties("hsbs_employee"), new QFilter[] { filter });

        Map<Long, DynamicObject> empMap = Arrays.stream(employees)
                .collect(Collectors.toMap(emp -> emp.getLong("id"), emp -> emp));

        for (DynamicObject ent : dataEntities) {
            // A record whose employee was not found in the query gets null here.
            ent.set("employee", empMap.get(ent.getLong("employee.id")));
        }

        // matchAdjFile works on a new list, but the records it changes are the same objects as in
        // dataEntities.
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(dataEntities));
        // 为无定调薪档案的记录匹配档案
        this.matchAdjFile(records);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        List<DynamicObject> waitSaveList = new ArrayList<>(Arrays.asList(dataEntities));
        // Records rejected in beginOperationTransaction are skipped; if none are left, nothing is
        // saved.
        if (CollectionUtils.isNotEmpty(errorRecords)) {
            waitSaveList.removeAll(errorRecords);
            if (CollectionUtils.isEmpty(waitSaveList)) {
                logger.info("DecAdjRecordSyncOp.endOperationTransaction dataEntities is empty.2");
                return;
            }
        }
        logger.info("DecAdjRecordSyncOp.endOperationTransaction waitSaveList size is: {}", waitSaveList.size());

        // 按档案id和标准项目id进行分组
        Map<String, List<DynamicObject>> groupMap = waitSaveList.stream()
                .sorted(Comparator.comparing(record -> record.getDate("startdate")))
                .collect(
                        Collectors.groupingBy(
                                record -> AdjFileAndRecordCommonHelper.getBizKey(record, new String[] {"adjfile.id", "standarditem.id"})
                        )
                );
        // Sorting by startdate before groupingBy leaves each group's list in ascending start-date
        // order. maxSize is the length of the longest group, which is the number of save rounds.
        int maxSize = Collections
                .max(groupMap.entrySet(), Map.Entry.comparingByValue(Comparator.comparingInt(List::size))).getValue()
                .size();
        // Round i takes the i-th record of every group, so a round holds at most one record per
        // file and item, and an earlier start date is saved in an earlier round. Example: group A
        // with three records and group B with one give maxSize 3; round 0 saves A[0] and B[0],
        // round 1 saves A[1], and round 2 saves A[2].
        for (int i = 0; i < maxSize; i++) {
            List<DynamicObject> subList = new ArrayList<>(groupMap.size());
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                if (entry.getValue().size() > i) {
                    subList.add(entry.getValue().get(i));
                }
            }
            this.processRecords(subList);
        }

        // Cleared after all rounds so that rejections do not carry into a later call on this
        // instance.
        errorRecords.clear();
    }

    /**
     * Matches and fills one round of records, then saves it; the nested save's result is passed to
     * handleOperationResult together with this operation's result and the saved records.
     */
    private void processRecords(List<DynamicObject> records) {
        // 定调依据匹配变动记录
        this.matchPersonInfo(records);

        // errorRecords also holds rejections from earlier rounds and from
        // beginOperationTransaction; removing them again leaves only records that passed matching.
        if (CollectionUtils.isNotEmpty(errorRecords)) {
            records.removeAll(errorRecords);
            if (CollectionUtils.isEmpty(records)) {
                logger.info("DecAdjRecordSyncOp.proccessRecords dataEntities is empty.2");
                return;
            }
        }

        logger.info("DecAdjRecordSyncOp.proccessRecords records size is: {}", records.size());

        // 调用变动记录保存操作
        String swcSkipCheckData = this.getOption().getVariableValue("swcSkipCheckData", "0");
        // The caller's swcSkipCheckData option set to "1" selects savenoverify; any other value,
        // or its absence, which defaults to "0", selects save.
        String bizOpKey = SWCStringUtils.equals("1", swcSkipCheckData) ? "savenoverify" : "save";
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The nested save runs with permission checks skipped and warnings ignored, and passes on
        // the interaction confirmation result from CommonHcdmBizHelper.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        operateOption.setVariableValue("interactionconfirmresult",CommonHcdmBizHelper.getInteractionConfirmResult());
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        OperationResult operationResult = opImpl.localInvokeOperation(bizOpKey,
                records.toArray(new DynamicObject[records.size()]), operateOption);

        AdjFileAndRecordCommonHelper.handleOperationResult(operationResult, records, this.getOperationResult());
        if (null != operationResult) {
            logger.info("DecAdjRecordSyncOp.proccessRecords operationResult is: {}", operationResult);
        } else {
            logger.info("DecAdjRecordSyncOp.proccessRecords operationResult is null");
        }
    }

    // region matchAdjFile 匹配定调薪档案
    private void matchAdjFile(List<DynamicObject> records) {
        // 过滤出无定调薪档案的变动记录
        List<DynamicObject> noFileRecords = records.stream().filter(record -> SWCObjectUtils.isEmpty(record.get("adjfile")))
                .collect(Collectors.toList());
        // Nothing needs to be looked up when every record already has a file.
        if (CollectionUtils.isEmpty(noFileRecords)) {
            return;
        }

        // Collects the employee, organization and country ids of the records that lack a file; a
        // record's organization is read from hcdmorg.
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(noFileRecords.size());
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(noFileRecords.size());
        Set<Long> countryIds = Sets.newHashSetWithExpectedSize(noFileRecords.size());

        for (DynamicObject record : noFileRecords) {
            employeeIds.add(record.getLong("employee.id"));
            orgIds.add(record.getLong("hcdmorg.id"));
            countryIds.add(record.getLong("country.id"));
        }

        // 按人员、组织、属地查询
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // The three in-conditions are applied separately, so the query can return files whose
        // combination matches no single record; the exact combination key in fileMap decides the
        // match.
        filter.and("org", "in", orgIds);
        filter.and("country", "in", countryIds);
        // 当前版本
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        // 已审核/启用状态
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", "1");

        SWCDataServiceHelper adjFileHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        DynamicObject[] adjFiles = adjFileHelper.load("id, number, employee, org, country, boid", new QFilter[] { filter, currentFilter, statusFilter });
        // The key joins the employee, org and country ids; when two files share a key, the first
        // one loaded is kept.
        Map<String, DynamicObject> fileMap = Arrays.stream(adjFiles)
                .collect(Collectors.toMap(dy -> AdjFileAndRecordCommonHelper.getBizKey(dy, new String[] {"employee.id", "org.id", "country.id"}),
                            dy -> dy, (k1, k2) -> k1));

        Iterator<DynamicObject> iterator = records.iterator();
        while (iterator.hasNext()) {
            DynamicObject record = iterator.next();
            if (SWCObjectUtils.isEmpty(record.get("adjfile"))) {
                // Records are keyed with hcdmorg.id in place of org.id so that their keys line up
                // with the file keys built above.
                DynamicObject adjFile = fileMap.get(AdjFileAndRecordCommonHelper
                        .getBizKey(record, new String[] {"employee.id", "hcdmorg.id", "country.id"}));
                if (SWCObjectUtils.isEmpty(adjFile)) {
                    // A record with no match is reported and stays in the list;
                    // endOperationTransaction removes it before saving.
                    errorRecords.add(record);
                    this.getOperationResult().addErrorInfo(AdjFileAndRecordCommonHelper.buildErrMessage(record,
                            ResManager.loadKDString("根据所填写的人员、薪酬管理组织、薪酬管理属地未匹配到定调薪档案。",
                                    "DecAdjRecordSyncOp_0", "swc-hcdm-opplugin")));
                    continue;
                }
                record.set("adjfile", adjFile);
            }
        }
    }
    // endregion

    // region matchPersonInfo 定调薪依据匹配
    private void matchPersonInfo(List<DynamicObject> records) {
        // Runs the matching pipeline on one round. After each PersonAdjHelper stage,
        // handleMatchResult removes records whose parameters gained error messages, and the method
        // stops as soon as none remain.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        // commonParams is shared by every PersonAdjHelper call below; it marks amount as a
        // user-filled field and sets the apply-bill application scope.
        Map<String, Object> commonParams = new HashMap<>(ImmutableMap.of(
                "baseEntityId", "hcdm_decadjrecord",
                "userFilledFields",
                Sets.newHashSet(ImmutableSet.of("amount")), "opName", "", "appScope",
                StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode()));

        // Both maps use the key formed from adjfile, standard item and start date; within one
        // round each adjfile and item pair appears only once, so keys do not collide.
        Map<String, DynamicObject> recordMap = this.getRecordMap(records);
        Map<String, Map<String, Object>> matchParam = this.getMatchParams(recordMap);
        // 匹配生效定调薪档案版本
        Map<String, DynamicObject> adjFileVMap = PersonAdjHelper.matchAdjFileVersion(matchParam, commonParams);
        // Removes records whose file-version matching raised errors before person data is queried.
        this.handleMatchResult(records, recordMap, matchParam, commonParams);

        if (matchParam.isEmpty()) {
            return;
        }

        // 查询并填充员工信息
        PersonAdjHelper.queryPersonData(matchParam, commonParams);
        // 获取最近的一次定调薪薪酬
        PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParams);
        // 查询并匹配薪酬标准表
        PersonAdjHelper.matchStdTable(matchParam, commonParams);

        this.handleMatchResult(records, recordMap, matchParam, commonParams);
        if (matchParam.isEmpty()) {
            return;
        }

        // When the standard table's currency differs from the record's, the original currency id
        // is saved and the parameter is switched to the standard currency for calculate. A missing
        // value reads as 0, so two missing values count as equal. Example: currency 1 with
        // stdcurrency 2 saves 1 under the key and sets currency to 2.
        Map<String, Object> currencyMap = new HashMap<>(matchParam.size());
        for (Map.Entry<String, Map<String, Object>> entry : matchParam.entrySet()) {
            // 如果薪酬标准表币别 与 原始币别 不一致，设置为薪酬标准表币别，金额转换需要用到
            Long currencyId = MapUtils.getLong(entry.getValue(), "currency", 0L);
            Long stdCurrencyId = MapUtils.getLong(entry.getValue(), "stdcurrency", 0L);

            if (!currencyId.equals(stdCurrencyId)) {
                currencyMap.put(entry.getKey(), currencyId);
                // 币别替换成目标币别
                entry.getValue().put("currency", stdCurrencyId);
            }
        }

        // 金额匹配
        PersonAdjHelper.calculate(matchParam, commonParams);

        // Removes records whose amount calculation produced errors.
        this.handleMatchResult(records, recordMap, matchParam, commonParams);
        if (matchParam.isEmpty()) {
            return;
        }

        // 还原原始币别
        for (Map.Entry<String, Object> entry : currencyMap.entrySet()) {
            // Puts each record's own currency back, so any currency that fillMatchInfo writes is
            // the original one and not the standard table's. A record removed by the calculation
            // has no parameters left.
            Map<String, Object> param = matchParam.get(entry.getKey());
            if (param != null) {
                param.put("currency", entry.getValue());
            }
        }

        // 填充档案信息及匹配信息
        this.fillAdjFileInfo(recordMap, adjFileVMap);
        this.fillMatchInfo(recordMap, matchParam);
    }

    private Map<String, DynamicObject> getRecordMap(List<DynamicObject> records) {
        // Keys each record by adjfile id, standard item id and start date; a later record with the
        // same key replaces the earlier one.
        Map<String, DynamicObject> recordMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            recordMap.put(AdjFileAndRecordCommonHelper.getBizKey(record, new String[] {"adjfile.id", "standarditem.id", "startdate"}), record);
        }
        return recordMap;
    }

    private Map<String, Map<String, Object>> getMatchParams(Map<String, DynamicObject> recordMap) {
        // A LinkedHashMap keeps the recordMap iteration order for the helper calls.
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : recordMap.entrySet()) {
            Map<String, Object> temMap = new HashMap<>(16);
            DynamicObject record = entry.getValue();
            // Reference fields are passed as ids, with their names and numbers added alongside.
            temMap.put("adjfile", record.getLong("adjfile.id"));
            temMap.put("adjfile.number", record.getString("adjfile.number"));
            temMap.put("employee.name", record.getString("employee.name"));
            temMap.put("employee.empnumber", record.getString("employee.empnumber"));
            temMap.put("standarditem.name", record.getString("standarditem.name"));
            temMap.put("adminorg.name", record.getString("adminorg.name"));
            temMap.put("standarditem", record.getLong("standarditem.id"));
            temMap.put("startdate", record.getDate("startdate"));
            temMap.put("enddate", record.getDate("enddate"));
            temMap.put("currency", record.getLong("currency.id"));
            temMap.put("amount", record.getBigDecimal("amount"));
            temMap.put("employee", record.getLong("employee.id"));
            temMap.put("frequency", record.getLong("frequency.id"));
            temMap.put("actualamount", record.getBigDecimal("actualamount"));

            // 填充薪酬等级、薪级薪档信息
            if (!SWCObjectUtils.isEmpty(record.getDynamicObject("salarygrade"))) {
                temMap.put("salarygrade", record.getLong("salarygrade.id"));
            }
            if (!SWCObjectUtils.isEmpty(record.getDynamicObject("salaryrank"))) {
                temMap.put("salaryrank", record.getLong("salaryrank.id"));
            }

            temMap.put("_isautomatic", true);
            // The attribution type comes from the adjustment reason's attributiontype field.
            temMap.put("_attributionType", record.getString("salaryadjustrsn.attributiontype"));
            temMap.put("datasource", "6");
            matchParam.put(entry.getKey(), temMap);
        }
        return matchParam;
    }

    private void fillAdjFileInfo(Map<String, DynamicObject> recordMap, Map<String, DynamicObject> adjFileVMap) {
        // Collects the standard scheme ids of the matched versions and loads id, boid and
        // sourcevid for all of them in one query; for duplicate ids the first row is kept.
        Set<Long> stdScmIds = adjFileVMap.entrySet().stream().map(entry -> entry.getValue().getLong("stdscm.id"))
                .collect(Collectors.toSet());

        // 查询标准方案版本信息
        SWCDataServiceHelper stdScmHelper = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter filter = new QFilter("id", "in", stdScmIds);
        DynamicObject[] stdScmvArr = stdScmHelper.queryOriginalArray("id,boid,sourcevid", new QFilter[] { filter });
        Map<Long, DynamicObject> stdScmMap = Arrays.stream(stdScmvArr)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        for (Map.Entry<String, DynamicObject> entry : recordMap.entrySet()) {
            DynamicObject record = entry.getValue();
            DynamicObject adjFileV = adjFileVMap.get(entry.getKey());
            if (SWCObjectUtils.isEmpty(adjFileV)) {
                return;
            }
            Long adjFileVid = adjFileV.getLong("id");

            // The file version overwrites the record's organization, country, employee, assignment
            // and position fields.
            record.set("adjfilev", adjFileVid);
            record.set("employee", adjFileV.getLong("employee.id"));
            record.set("assignment", adjFileV.getLong("assignment.id"));
            record.set("hcdmorg", adjFileV.getLong("org.id"));
            record.set("country", adjFileV.getLong("country.id"));
            record.set("empgroup", adjFileV.getLong("empgroup.id"));
            record.set("adminorg", adjFileV.getLong("adminorg.id"));
            record.set("position", adjFileV.getLong("position.id"));
            record.set("job", adjFileV.getLong("job.id"));
            record.set("salarystructure", adjFileV.getLong("salarystructure.id"));

            // 标准方案存在时填充其版本
            Long stdScmId = adjFileV.getLong("stdscm.id");
            DynamicObject stdScmv = stdScmMap.get(stdScmId);
            if (stdScmv != null) {
                // stdscmv is set to the scheme's sourcevid; when the scheme row is missing, only
                // an error is logged and stdscmv keeps its value.
                record.set("stdscmv", stdScmv.getLong("sourcevid"));
            } else {
                logger.error(
                        "DecAdjRecordSyncOp.fillAdjFileInfo query stdScm error, data not exist in DB, stdScmId = {}",
                        stdScmId);
            }
        }
    }

    private void fillMatchInfo(Map<String, DynamicObject> recordMap, Map<String, Map<String, Object>> matchParam) {
        // The hcdm_decadjrecord property list is used to skip parameter keys that are not fields
        // of the record.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("hcdm_decadjrecord").getProperties();

        for (Map.Entry<String, DynamicObject> entry : recordMap.entrySet()) {
            DynamicObject record = entry.getValue();
            Map<String, Object> matchInfo = matchParam.get(entry.getKey());
            if (null == matchInfo || matchInfo.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, Object> paramEntry : matchInfo.entrySet()) {
                String fieldKey = paramEntry.getKey();
                Object value = paramEntry.getValue();
                boolean containsProp = properties.containsKey(fieldKey);
                if (!containsProp) {
                    continue;
                }

                boolean matchValueNonNull = !SWCObjectUtils.isEmpty(value);
                Object originValue = record.get(fieldKey);
                // A field counts as unset when it is empty or a number equal to zero. Example:
                // amount 0 with a matched amount of 5000 becomes 5000, while amount 3000 is kept.
                boolean originalValueInvalid =
                        SWCObjectUtils.isEmpty(originValue) || (!SWCObjectUtils.isEmpty(originValue) && originValue instanceof Number
                                && (new BigDecimal(originValue.toString())).compareTo(BigDecimal.ZERO) == 0);
                if (matchValueNonNull && originalValueInvalid) {
                    IDataEntityProperty property = properties.get(fieldKey);
                    //属性类型转换
                    Object storeValue = AdjFileAndRecordCommonHelper.convertValue(record, property, value);
                    record.set(fieldKey, storeValue);
                }
            }
        }
    }

    // 处理匹配结果，移除有错误信息的记录
    private void handleMatchResult(List<DynamicObject> records, Map<String, DynamicObject> recordMap,
                                   Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParams) {
        // Messages come back keyed like matchParam, generated at the BIZ_TIPS level.
        Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(matchParam, commonParams,
                "hcdm_decadjrecord", PersonAdjMsgShowPriority.BIZ_TIPS.getLevel());

        Iterator<Map.Entry<String, DynamicObject>> iterator = recordMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iterator.next();
            DynamicObject record = entry.getValue();
            List<String> messages = msgResult.get(entry.getKey());
            // A key with messages is dropped from records, matchParam and recordMap at once, so
            // later stages and the fill steps skip it; its messages are joined with semicolons
            // into one error entry.
            if (CollectionUtils.isNotEmpty(messages)) {
                errorRecords.add(record);
                // 移除无效数据
                records.remove(record);
                matchParam.remove(entry.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking recordMap.
                iterator.remove();
                this.getOperationResult().addErrorInfo(AdjFileAndRecordCommonHelper
                        .buildErrMessage(record, messages.stream().collect(Collectors.joining(";"))));
            }
        }
    }
    // endregion

}
