/*
 * Operation plugin for salary adjustment records. On save, it first captures the stored records
 * that share each record's logic key. It then fills a missing person-position-organization link
 * from the adjustment file and copies calculation-task links onto records the timeline save
 * created. After a save or delete, it re-segments the records and raises retroactive events
 * against each record's matched salary file. The event overrides share instance state: logicKeys
 * and beforeSaveDbDataGroup are filled in onAddValidators, saveDataList and delDataList in
 * beginOperationTransaction, and endOperationTransaction reads all of them, so a save depends on
 * these hooks running in that order on one instance.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.timeline.TimelineChangeIdInfo;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadjrecord.DecAdjRecordBacktrackService;
import kd.swc.hcdm.business.domain.decadjrecord.DecAdjRecordSegmentService;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.utils.HCDMServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 新定薪调薪记录公共操作代理
 *
 */
public class DecAdjRecordCommonOp extends SWCCoreBaseBillOp implements DecAdjRecordConstants, TimelineConstants {

    private static Log logger = LogFactory.getLog(DecAdjRecordCommonOp.class);

    /**
     * Fields that every record query here reads; queryOpData appends them after the logic key
     * fields, and onPreparePropertys loads the same list onto the operated entities.
     */
    private static final String SELECTED_PROPERTIES = "id,hcdmorg,assignment,salaryadjustrsn,startdate,adjfile,adjfile.number,"
            + "adjfilev,adjfilev.empposorgrel,employee,employee.empnumber,employee.name,"
            + "standarditem,standarditem.name,usagecount";

    /**
     * Records the timeline save reported as saved, which can include records beyond those operated
     * on directly; queryOpData replaces the list wholesale, and it stays empty when no change info
     * is present.
     */
    private List<DynamicObject> saveDataList = new ArrayList<>(0);

    /**
     * Records the timeline save reported as removed; they feed only the deletion segmenting and
     * the retro events, never the calculation-task fill.
     */
    private List<DynamicObject> delDataList = new ArrayList<>(0);

    /**
     * Field names whose values together identify one timeline; filled once in initLogicKeySet and
     * reused so that every key string is built from the same set in the same order.
     */
    private Set<String> logicKeys = new NullableConcurrentHashSet<>(2);

    /**
     * Non-deleted records as stored before this save, grouped by logic key string with each group
     * in descending start date; read later to pick the source record whose calculation-task link
     * is copied.
     */
    private Map<String, List<DynamicObject>> beforeSaveDbDataGroup = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        List<String> selectedProperties = Arrays.asList(SELECTED_PROPERTIES.split(","));

        // 添加字段用于逻辑键判重
        TimelineEntityConf timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(billEntityType.getName());
        // The configured logic key fields must be loaded so getLogicKeyVal can read them from the
        // entities while the validator hook builds its query.
        if (timelineEntityConf != null && timelineEntityConf.getLogicKey() != null) {
            fieldKeys.addAll(timelineEntityConf.getLogicKey());
        }

        fieldKeys.addAll(selectedProperties);
        // Extra pricing, grade and link fields loaded so they are present on the entities handed
        // to the later steps and services.
        fieldKeys.add("intervalmin");
        fieldKeys.add("stdmiddlevalue");
        fieldKeys.add("intervalmax");
        fieldKeys.add("amount");
        fieldKeys.add("graderankrange");
        fieldKeys.add("salarygrade");
        fieldKeys.add("salaryrank");
        fieldKeys.add("isusesalaryrank");
        fieldKeys.add("salarystdv");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("usagecount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // No validator is registered here; the hook is used only to capture the stored records
        // before the save writes anything.
        String operateKey = operateMeta != null ? (String) operateMeta.get("key") : null;
        // 只有保存操作才需要根据逻辑键判重
        if ("save".equals(operateKey)) {
            initLogicKeySet();
            queryDbDataByLogicKey(args, logicKeys);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        if ("save".equals(args.getOperationKey())) {
            // 查询调薪文件关联的人员身份与组织记录
            Map<Long, Long> fileIdToEmpPosOrgRel = queryEmpPosOrgRelByFile(args);
            // Used only to build reference stubs that carry the looked-up link id.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsbs_empposf7query");
            for (DynamicObject dataEntity : args.getDataEntities()) {
                Object empPosOrgRel = dataEntity.get("empposorgrel");
                Long fileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfilev");
                // 人员身份与组织记录为空时从调薪文件中获取
                if (empPosOrgRel == null) {
                    // Records that already carry a link keep it; both the reference and its _id
                    // field are set so either form reads the same value.
                    Long empPosOrgId = fileIdToEmpPosOrgRel.get(fileId);
                    dataEntity.set("empposorgrel", new DynamicObject(dataEntityType, empPosOrgId));
                    dataEntity.set("empposorgrel_id", empPosOrgId);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // 从上下文中获取待保存数据与未变化的序时键关联数据
        if ("save".equals(operationKey)) {
            // Must run before fillCalTaskRelData, which returns at once while saveDataList is
            // empty.
            initTimeLineOpData(logicKeys);
            fillCalTaskRelData(saveDataList, beforeSaveDbDataGroup, args.getDataEntities(), logicKeys);
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        logger.info("DecAdjRecordCommonOp start, time = {}", System.currentTimeMillis());

        DynamicObject[] dataEntities = args.getDataEntities();
        String operationKey = args.getOperationKey();
        List<DynamicObject> affectedDataNoDel = new ArrayList<>(dataEntities.length);
        // affectedDataNoDel is filled as a side effect with everything except delDataList.
        List<DynamicObject> allAffectedData = getAllAffectedData(dataEntities, saveDataList, affectedDataNoDel);
        DynamicObject[] allDataEntities = allAffectedData.toArray(new DynamicObject[0]);
        // 匹配调薪记录与薪酬档案
        Map<Long, DynamicObject> salaryFileMap = matchSalaryFiles(allDataEntities);
        DecAdjRecordSegmentService segmentService = new DecAdjRecordSegmentService();
        DecAdjRecordBacktrackService backtrackService = new DecAdjRecordBacktrackService();
        switch (operationKey) {
            case "save":
                // 调薪记录的分段操作
                segmentService.processForSaveAdjRecord(affectedDataNoDel.toArray(new DynamicObject[0]), salaryFileMap);
                if (CollectionUtils.isNotEmpty(delDataList)) {
                    segmentService.processForDelAdjRecord(delDataList.toArray(new DynamicObject[0]));
                }
                // 创建回溯事件记录
                backtrackService.createRetroEvent(allDataEntities, salaryFileMap);
                break;
            case "delete":
                // 调薪记录的分段操作
                segmentService.processForDelAdjRecord(allDataEntities);
                // 创建回溯事件记录
                backtrackService.createRetroEvent(allDataEntities, salaryFileMap);
                break;
            default:
                break;
        }

        logger.info("DecAdjRecordCommonOp end, time = {}", System.currentTimeMillis());
    }

    /**
     * 填充原新定薪调薪记录中的计算任务记录
     *
     * @param otherDataList             序时键相同但没操作到的记录
     * @param beforeSaveDbDataGroup     未保存未操作的历史版本记录
     * @param dataEntities              当前操作记录
     */
    private void fillCalTaskRelData(List<DynamicObject> otherDataList,
                                    Map<String, List<DynamicObject>> beforeSaveDbDataGroup,
                                    DynamicObject[] dataEntities, Set<String> logicKeys) {
        // Nothing to copy when the timeline reported no saved records.
        if (otherDataList.isEmpty()) {
            return;
        }

        // Operated records by id, with duplicate ids keeping the first; these records are never
        // fill targets.
        Map<Long, DynamicObject> curDataMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        Map<Long, Long> needFillRel2SrcMap = getNeedFillDataAndSrcMap(otherDataList, beforeSaveDbDataGroup, logicKeys,
                curDataMap);

        if (needFillRel2SrcMap.isEmpty()) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldecadjrel");
        // Looks up the existing calculation-task link of every chosen source record in one query.
        QFilter filter = new QFilter("decadjrecordid", "in", needFillRel2SrcMap.values());
        DynamicObject[] decRelDatas = helper.queryOriginalArray("id,decadjrecordid,caltask,calpersonid,calperiod,standarditem",
                new QFilter[]{filter});

        // One link per source record; if a source has several, only the first one returned is
        // copied.
        Map<Long, DynamicObject> decRelDataMap = Arrays.stream(decRelDatas)
                .collect(Collectors.toMap(dy -> dy.getLong("decadjrecordid"), dy -> dy, (k1, k2) -> k1));

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_caldecadjrel");
        List<DynamicObject> decRelDataList = new ArrayList<>(needFillRel2SrcMap.size());

        for (Map.Entry<Long, Long> mapEntry : needFillRel2SrcMap.entrySet()) {
            DynamicObject decRelSrcData = decRelDataMap.get(mapEntry.getValue());
            // Targets whose source id has no link row are skipped.
            if (decRelSrcData == null) {
                continue;
            }

            // The new link points at the target record and copies task, person, period and item
            // from the source link.
            DynamicObject decRelData = (DynamicObject) dataEntityType.createInstance();
            decRelDataList.add(decRelData);
            decRelData.set("decadjrecordid", mapEntry.getKey());
            decRelData.set("caltask", decRelSrcData.get("caltask"));
            decRelData.set("calpersonid", decRelSrcData.get("calpersonid"));
            decRelData.set("calperiod", decRelSrcData.get("calperiod"));
            decRelData.set("standarditem", decRelSrcData.get("standarditem"));
        }

        if (!decRelDataList.isEmpty()) {
            helper.save(decRelDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取需要填充的调薪记录及数据来源id
     * @param otherDataList             序时键相同但没操作到的记录
     * @param beforeSaveDbDataGroup     未保存未操作的历史版本记录
     * @param logicKeys                 序时键
     * @param curDataMap                当前操作记录
     * @return 需要填充的调薪记录及数据来源id
     */
    private Map<Long, Long> getNeedFillDataAndSrcMap(List<DynamicObject> otherDataList,
                                                     Map<String, List<DynamicObject>> beforeSaveDbDataGroup,
                                                     Set<String> logicKeys,
                                                     Map<Long, DynamicObject> curDataMap) {
        // 找到需要填充的调薪记录与数据来源id，如果为0，则没有一样的数据可以填充
        Map<Long, Long> needFillRel2SrcMap = new HashMap<>(10);

        // 新定薪调薪记录id
        Set<Long> dbIdSet = new HashSet<>(10);

        // Collects the ids that already existed before this save, so that only records created by
        // the timeline save become targets.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : beforeSaveDbDataGroup.entrySet()) {
            dbIdSet.addAll(mapEntry.getValue().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        }

        for (DynamicObject dynamicObject : otherDataList) {
            long id = dynamicObject.getLong("id");

            // Skips records operated on directly, records that existed before the save, and
            // records whose usagecount is zero or less.
            if (curDataMap.containsKey(id) || dbIdSet.contains(id) || dynamicObject.getInt("usagecount") <= 0) {
                continue;
            }

            // 0 stays in place when no earlier record with the same logic key is found.
            needFillRel2SrcMap.put(id, 0L);
            String logicKeyString = getLogicKeyString(dynamicObject, logicKeys);

            List<DynamicObject> dbSrcDataList = beforeSaveDbDataGroup.get(logicKeyString);
            if (dbSrcDataList == null) {
                continue;
            }

            Date startDate = dynamicObject.getDate("startdate");

            // Example: a group sorted as [id 7 starting day 20, id 3 starting day 5] and a target
            // starting day 12; day 12 is not after day 20, so id 7 is passed over, but it is after
            // day 5, so id 3 becomes the source. A record with the same start date never
            // qualifies, because after is strict.
            for (DynamicObject dbSrcData : dbSrcDataList) {
                // dbSrcData已经按开始日期降序处理，所以拿到第一个就是最近且小于startDate的
                if (startDate.after(dbSrcData.getDate("startdate"))) {
                    needFillRel2SrcMap.put(id, dbSrcData.getLong("id"));
                    break;
                }
            }
        }

        return needFillRel2SrcMap;
    }

    /**
     * 将数据根据逻辑键分组
     *
     * @param saveDataList              相关数据
     * @param logicKeys                 逻辑键
     * @return 逻辑键值到数据的映射关系
     */
    private Map<String, List<DynamicObject>> getLogicKeyMap(DynamicObject[] saveDataList, Set<String> logicKeys) {
        Map<String, List<DynamicObject>> logicKeyValMap = new HashMap<>(16);
        // Each group keeps the input order, so the descending start-date order of the query
        // carries into every list.
        for (DynamicObject dynamicObject : saveDataList) {
            String logicKeyValString = getLogicKeyString(dynamicObject, logicKeys);
            List<DynamicObject> dynamicObjects =
                    logicKeyValMap.computeIfAbsent(logicKeyValString, val -> new ArrayList<>(10));
            dynamicObjects.add(dynamicObject);
        }

        return logicKeyValMap;
    }

    /**
     * Example: with logic keys assignment and standarditem, assignment id 11 and item id 22 give
     * "11|22" or "22|11" depending on set iteration order; the result is consistent because the
     * same logicKeys set builds both the stored groups and the lookups.
     */
    private String getLogicKeyString(DynamicObject dynamicObject, Set<String> logicKeys) {
        List<String> logicValList = Lists.newArrayListWithExpectedSize(10);
        for (String logicKey : logicKeys) {
            logicValList.add(getLogicKeyValToString(dynamicObject, logicKey));
        }

        return String.join("|", logicValList);
    }

    private void initTimeLineOpData(Set<String> logicKeys) {
        // The change info arrives as a JSON option value listing the ids that the timeline save
        // wrote and removed.
        String changeInfoStr = getOption().getVariableValue("timeLineOpChangeInfo", "");
        if (SWCStringUtils.isNotEmpty(changeInfoStr)) {
            TimelineChangeIdInfo changeInfo =
                    SerializationUtils.fromJsonString(changeInfoStr, TimelineChangeIdInfo.class);
            if (changeInfo != null) {
                List<Long> saveDataIds = changeInfo.getSaveDataIds();
                List<Long> removeDataIds = changeInfo.getRemoveDataIds();
                queryOpData(saveDataIds, logicKeys, true);
                queryOpData(removeDataIds, logicKeys, false);
            }
        } else {
            // Without change info both lists stay unchanged, so the fill step is skipped and only
            // the operated records are segmented.
            logger.error("TimeLineOp ChangeInfo is empty.");
        }
    }

    private void queryOpData(List<Long> opDataIds, Set<String> logicKeys, boolean isSaveOp) {
        if (CollectionUtils.isNotEmpty(opDataIds)) {
            SWCDataServiceHelper decAdjRecordHelper = new SWCDataServiceHelper(billEntityType.getName());
            QFilter filter = new QFilter("id", "in", opDataIds);
            // Reads the logic key fields plus the standard fields so these records can be keyed
            // and handed to the segment and retro services.
            DynamicObject[] opData = decAdjRecordHelper.query(String.join(",", logicKeys) + ","
                    + SELECTED_PROPERTIES, new QFilter[] { filter });
            // 因为是基于逻辑键进行重复数据校验, 所以流程中涉及到已保存数据就需要查询出来
            if (isSaveOp) {
                // The list is replaced, not appended to, and Arrays.asList makes it fixed-size.
                saveDataList = Arrays.asList(opData);
            } else {
                delDataList = Arrays.asList(opData);
            }
        }
    }

    private List<DynamicObject> getAllAffectedData(DynamicObject[] curOpDataEntities,
                                                   List<DynamicObject> otherDataList,
                                                   List<DynamicObject> affectedDataNoDel) {
        // Builds the union of timeline-saved and operated records, timeline-saved first, and drops
        // an operated record whose id is already present; delDataList goes only into the returned
        // list. Example: saved ids [1,2] and operated ids [2,3] give [1,2,3] in both lists, and
        // removed id 4 makes the returned list [1,2,3,4].
        List<DynamicObject> allAffectedData = new ArrayList<>(curOpDataEntities.length);
        if (CollectionUtils.isNotEmpty(otherDataList)) {
            allAffectedData.addAll(otherDataList);
            affectedDataNoDel.addAll(otherDataList);
            Map<Long, DynamicObject> saveDataMap = otherDataList.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
            for (DynamicObject dynamicObject : curOpDataEntities) {
                if (!saveDataMap.containsKey(dynamicObject.getLong("id"))) {
                    allAffectedData.add(dynamicObject);
                    affectedDataNoDel.add(dynamicObject);
                }
            }
        } else {
            allAffectedData.addAll(Arrays.asList(curOpDataEntities));
            affectedDataNoDel.addAll(Arrays.asList(curOpDataEntities));
        }
        if (CollectionUtils.isNotEmpty(delDataList)) {
            allAffectedData.addAll(delDataList);
        }
        return allAffectedData;
    }

    /**
     * 匹配调薪记录与薪酬档案
     *
     * @param decAdjRecords 调薪记录
     * @return 调薪记录id与匹配到的薪酬档案的Map
     */
    private Map<Long, DynamicObject> matchSalaryFiles(DynamicObject[] decAdjRecords) {
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(decAdjRecords.length);
        if (SWCArrayUtils.isEmpty(decAdjRecords)) {
            return salaryFileMap;
        }
        List<Map<String, Object>> params = assembleParams(decAdjRecords);
        // Each result carries decAdjRecordId back; if one record has several results, the first is
        // kept.
        List<Map<String, Object>> results = HCDMServiceUtils.matchSalaryFile(params);
        Map<Long, Map<String, Object>> resultMap = results.stream()
                .collect(Collectors.toMap(result -> Long.parseLong(result.get("decAdjRecordId").toString()),
                        result -> result, (k1, k2) -> k1));
        for (DynamicObject decAdjRecord : decAdjRecords) {
            Map<String, Object> result = resultMap.get(decAdjRecord.getLong("id"));
            @SuppressWarnings("unchecked")
            List<DynamicObject> salaryFiles = (List<DynamicObject>) result.get("matchSalaryFileBos");
            // Only the first matched salary file is kept for each record.
            if (CollectionUtils.isNotEmpty(salaryFiles)) {
                salaryFileMap.put(decAdjRecord.getLong("id"), salaryFiles.get(0));
            }
        }
        return salaryFileMap;
    }

    private List<Map<String, Object>> assembleParams(DynamicObject[] decAdjRecords) {
        List<Map<String, Object>> params = new ArrayList<>(decAdjRecords.length);
        for (DynamicObject record : decAdjRecords) {
            Map<String, Object> param = new HashMap<>(16);
            // The matching service returns this id, and matchSalaryFiles uses it to pair results
            // with records.
            param.put("decAdjRecordId", record.getLong("id"));
            param.put("assignmentId", record.getLong("assignment.id"));
            param.put("endDate", record.getDate("startdate"));
            // 返回薪酬档案动态对象实体信息
            param.put("return_matchSalaryFileDyObj", "true");
            params.add(param);
        }
        return params;
    }

    private static Map<Long, Long> queryEmpPosOrgRelByFile(BeforeOperationArgs args) {
        Set<Long> fileIds = new HashSet<>(args.getDataEntities().length);
        for (DynamicObject dataEntity : args.getDataEntities()) {
            Long fileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfilev");
            // Records whose adjustment file version id reads as 0 are not queried.
            if (fileId != 0) {
                fileIds.add(fileId);
            }
        }

        Map<Long, Long> fileIdToEmpPosOrgRel = new HashMap<>(16);
        if (fileIds.isEmpty()) {
            return fileIdToEmpPosOrgRel;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        // One batched query covers all distinct file ids, mapping each file to its stored link id.
        DynamicObject[] adjFileInfoDys = helper.queryOriginalArray("id,empposorgrel",
                new QFilter[]{new QFilter("id", "in", fileIds)});
        for (DynamicObject adjFileInfo : adjFileInfoDys) {
            fileIdToEmpPosOrgRel.put(adjFileInfo.getLong("id"), adjFileInfo.getLong("empposorgrel"));
        }

        return fileIdToEmpPosOrgRel;
    }

    private String getLogicKeyValToString(DynamicObject data, String logicKey) {
        Object val = data.get(logicKey);
        // Reference fields contribute the referenced id as text, and other fields their string
        // value.
        return val instanceof DynamicObject ? ((DynamicObject) val).getString("id") : data.getString(logicKey);
    }

    private Object getLogicKeyVal(DynamicObject data, String logicKey) {
        Object val = data.get(logicKey);
        // Same rule as getLogicKeyValToString but keeps the raw value, for use in query filters.
        return val instanceof DynamicObject ? ((DynamicObject) val).get("id") : val;
    }

    private void initLogicKeySet() {
        // Adds to the shared set rather than replacing it, so the set should be filled only once
        // per instance.
        TimelineEntityConf timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(billEntityType.getName());
        if (timelineEntityConf != null && timelineEntityConf.getLogicKey() != null) {
            logicKeys.addAll(timelineEntityConf.getLogicKey());
        } else {
            // 未配置序时键时，逻辑键默认为assignment与standarditem
            logicKeys.add("assignment");
            logicKeys.add("standarditem");
        }
    }

    private void queryDbDataByLogicKey(AddValidatorsEventArgs args, Set<String> logicKeys) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Each logic key gets its own in filter over the values of all entities, so the query can
        // return combinations no entity has; grouping by the full key string afterwards keeps
        // those in separate groups.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // Only records not flagged as deleted count as existing.
        qFilters.add(new QFilter("isdeleted", "=", Boolean.FALSE));

        for (String logicKeyField : logicKeys) {
            List<Object> values = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject data : dataEntities) {
                Object logicKeyVal = getLogicKeyVal(data, logicKeyField);
                values.add(logicKeyVal);
            }
            QFilter qFilter = new QFilter(logicKeyField, "in", values);
            qFilters.add(qFilter);
        }

        String selectFields = "id,startdate," + String.join(",", logicKeys);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(billEntityType.getName());
        // Ordered by start date descending, which getNeedFillDataAndSrcMap relies on to stop at
        // the first earlier record.
        DynamicObjectCollection queryDatas =
                swcDataServiceHelper.queryOriginalCollection(selectFields, qFilters.toArray(new QFilter[0]),
                        "startdate desc");
        // Replaces the whole map with the state read before the save writes, so the later fill
        // step can tell old records from new ones.
        beforeSaveDbDataGroup = getLogicKeyMap(queryDatas.toArray(new DynamicObject[0]), logicKeys);
    }
}
