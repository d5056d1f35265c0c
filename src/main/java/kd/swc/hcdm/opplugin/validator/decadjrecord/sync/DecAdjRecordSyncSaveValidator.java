/*
 * Completes and checks salary adjustment records that arrive through a sync save. validate runs
 * three passes in a fixed order. fillAndCheckData resolves the file, position relation and
 * assignment from whichever of file, empposorgrel or adminorg was given, batching the last two
 * into shared lookups. checkAdjFileStatus rejects files whose status is not audited or expired,
 * and checkMatchFileVersion asks PersonAdjHelper for a file version for each record. The later
 * passes re-read the accumulated errors and skip records already failed, so a record is reported
 * by the first pass that rejects it.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.sync;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadjrecord.AdjFileAndRecordCommonHelper;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 定调薪记录同步保存校验：补全档案、任职信息，校验档案状态，判断档案版本。
 */
public class DecAdjRecordSyncSaveValidator extends SWCDataBaseValidator {

    /**
     * Serves two queries on hcdm_adjfileinfo: version rows read by boid, then the files those
     * boids point to.
     */
    private SWCDataServiceHelper adjFileHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");

    /**
     * Used only on the adminorg path, to find position relations by employee and organisation.
     */
    private SWCDataServiceHelper empPosOrgRelHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
    
    @Override
    public void validate() {
        // Runs first, so any error it records is also counted in the error sets the later passes
        // use to skip records.
        super.validate();
        ExtendedDataEntity[] extendedDataEntities = this.dataEntities;
        if (SWCArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }
        // Must come first: it sets adjfile on records resolved through a position relation or
        // organisation, and only records with adjfile are checked by the two passes after it.
        fillAndCheckData(extendedDataEntities);
        checkAdjFileStatus(extendedDataEntities);
        checkMatchFileVersion(extendedDataEntities);
    }
    
    // 获取并填充必要字段值
    private void fillAndCheckData(ExtendedDataEntity[] extendedDataEntities) {
        // Records that give only a position relation, collected so all of them are matched with
        // one query after the loop.
        List<ExtendedDataEntity> empPosOrgRelRecords = new ArrayList<>(10);
        // Records that give only an administrative organisation, likewise batched.
        List<ExtendedDataEntity> adminOrgRecords = new ArrayList<>(10);
        String errorMsg = ResManager.loadKDString("档案编号、任职编号与行政组织三者需入参其中一项。", "DecAdjRecordSyncSaveValidator_0", "swc-hcdm-opplugin",
                new Object[0]);
        String notMatchFileMsg = ResManager.loadKDString("档案关联的员工与入参的员工{0}（{1}）非同一员工，无法迁移，请检查核对。", "DecAdjRecordSyncSaveValidator_4", "swc-hcdm-opplugin",
                new Object[0]);
        String notMatchEmpPosOrgRelMsg = ResManager.loadKDString("任职{0}关联的员工与入参的员工{1}（{2}）非同一员工，无法迁移，请检查核对。", "DecAdjRecordSyncSaveValidator_5", "swc-hcdm-opplugin",
                new Object[0]);
        String statusErrorMsg = ResManager.loadKDString("所入参的定调薪档案（{0}）状态为已废弃，无法迁移。", "DecAdjRecordSyncSaveValidator_6", "swc-hcdm-opplugin",
                new Object[0]);
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject entity = extendedData.getDataEntity();
            // The default is set before any rejection below, so even records that fail carry a
            // datasource.
            if (SWCStringUtils.isEmpty(entity.getString("datasource"))) {
                entity.set("datasource", DecAdjRecordDataSourceEnum.REVISION.getCode());
            }
            DynamicObject employee = entity.getDynamicObject("employee");
            DynamicObject adjFile = entity.getDynamicObject("adjfile");
            if (!SWCObjectUtils.isEmpty(adjFile)) {
                // A file in status E is rejected at once; the file queries below also exclude E,
                // so the batched paths never pick one.
                if ("E".equals(adjFile.getString("filestatus"))) {
                    addFatalErrorMessage(extendedData, MessageFormat.format(statusErrorMsg, adjFile.getString("number")));
                    continue;
                }
                // Employees are compared by id, so a record naming another employee's file stops
                // here with one message and is not checked further.
                if (employee.getLong("id") != adjFile.getLong("employee.id")) {
                    addFatalErrorMessage(extendedData, MessageFormat.format(notMatchFileMsg,
                            employee.getString("name"), employee.getString("empnumber")));
                    continue;
                }
                // An empty position relation is taken from the file; a supplied one is kept only
                // if it belongs to the same employee.
                if (SWCObjectUtils.isEmpty(entity.get("empposorgrel"))) {
                    entity.set("empposorgrel", adjFile.get("empposorgrel"));
                } else if (employee.getLong("id") != entity.getLong("empposorgrel.employee.id")) {
                    addFatalErrorMessage(extendedData, MessageFormat.format(notMatchEmpPosOrgRelMsg,
                            entity.getString("empposorgrel.number"), employee.getString("name"), employee.getString("empnumber")));
                    continue;
                }
                // A supplied assignment is kept; only an empty one is filled from the file.
                if (SWCObjectUtils.isEmpty(entity.get("assignment"))) {
                    entity.set("assignment", adjFile.get("assignment"));
                }
            } else if (!SWCObjectUtils.isEmpty(entity.getDynamicObject("empposorgrel"))) {
                // A valid relation without a file is only queued here; file and assignment are
                // resolved later in matchFileByEmpPosOrgRel.
                if (employee.getLong("id") != entity.getLong("empposorgrel.employee.id")) {
                    addFatalErrorMessage(extendedData, MessageFormat.format(notMatchEmpPosOrgRelMsg, entity.getString("empposorgrel.number"),
                            employee.getString("name"), employee.getString("empnumber")));
                } else {
                    empPosOrgRelRecords.add(extendedData);
                }
                
            } else if (!SWCObjectUtils.isEmpty(entity.getDynamicObject("adminorg"))) {
                // Reached only when neither file nor relation is present; the relation itself is
                // looked up later from employee and organisation.
                adminOrgRecords.add(extendedData);
            } else {
                // None of file, relation or organisation was given, so nothing can be resolved.
                addFatalErrorMessage(extendedData, errorMsg);
            }
        }
        // Each batch runs only when non-empty, so no query is built from an empty id set.
        if (CollectionUtils.isNotEmpty(empPosOrgRelRecords)) {
            matchFileByEmpPosOrgRel(empPosOrgRelRecords);
        }
        if (CollectionUtils.isNotEmpty(adminOrgRecords)) {
            matchEmpPosOrgRelAndFile(adminOrgRecords);
        }
    }

    // 校验档案状态是否正常，跳过校验错误的数据
    private void checkAdjFileStatus(ExtendedDataEntity[] extendedDataEntities) {
        // Primary keys of every error so far, from super.validate and fillAndCheckData.
        Set<Object> errorIds = getValidateResult().getAllErrorInfo().stream()
            .map(info -> info.getPkValue())
            .collect(Collectors.toSet());
        String statusErrorMsg = ResManager.loadKDString("该人员定调薪档案状态为{0}，只有定调薪档案状态为“已审核”或“已失效”才能进行操作。", "DecAdjRecordSyncSaveValidator_8", "swc-hcdm-opplugin",
                new Object[0]);
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            if (errorIds.contains(extendedData.getBillPkId())) {
                continue;
            }
            DynamicObject adjFile = extendedData.getDataEntity().getDynamicObject("adjfile");
            // Records still without a file, such as a relation with no matching file, pass this
            // check unchanged.
            if (!SWCObjectUtils.isEmpty(adjFile)) {
                String fileStatus = adjFile.getString("filestatus");
                // Only AUDIT and EXPIRED pass; any other code is reported with its display name
                // from AdjFileStatusEnum.
                if (!AdjFileStatusEnum.AUDIT.getCode().equals(fileStatus)
                        && !AdjFileStatusEnum.EXPIRED.getCode().equals(fileStatus)) {
                    String statusName = AdjFileStatusEnum.getDisplayNameByCode(fileStatus);
                    addFatalErrorMessage(extendedData, MessageFormat.format(statusErrorMsg, statusName));
                }
            }
        }
    }

    // 判断档案版本
    private void checkMatchFileVersion(ExtendedDataEntity[] extendedDataEntities) {
        // Rebuilt rather than reused, because checkAdjFileStatus may have added errors since the
        // last set was made.
        Set<Object> errorIds = getValidateResult().getAllErrorInfo().stream()
                .map(info -> info.getPkValue())
                .collect(Collectors.toSet());
        List<ExtendedDataEntity> hasFileList = Arrays.stream(extendedDataEntities)
                .filter(ent -> !errorIds.contains(ent.getBillPkId())
                        && !SWCObjectUtils.isEmpty(ent.getDataEntity().getDynamicObject("adjfile")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(hasFileList)) {
            return;
        }
        // Settings shared by every match: base entity, amount as the user-filled field, empty
        // opName and the apply-bill scope. Copied into a HashMap so it can be changed.
        Map<String, Object> commonParams = new HashMap<>(ImmutableMap.of("baseEntityId",
                "hcdm_decadjrecord", "userFilledFields", Sets.newHashSet(ImmutableSet.of("amount")),
                "opName", "", "appScope", StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode()));
        // Records sharing file id, standard item id and start date collapse to one entry, the last
        // one, but the lookup below uses the same key, so all of them get the same answer.
        Map<String, DynamicObject> recordMap = getRecordMap(hasFileList.stream().map(ent -> ent.getDataEntity()).collect(Collectors.toList()));
        Map<String, Map<String, Object>> matchParam = getMatchParams(recordMap);
        // The result is read back by the same business key; a missing entry means no version
        // matched.
        Map<String, DynamicObject> adjFileVMap = PersonAdjHelper.matchAdjFileVersion(matchParam, commonParams);
        String noVerMessage = ResManager.loadKDString("当前生效日期下没有匹配到有效的档案版本，请调整生效日期。", "DecAdjRecordSyncSaveValidator_7", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedData : hasFileList) {
            DynamicObject record = extendedData.getDataEntity();
            // The key must use the same fields in the same order as getRecordMap, or every lookup
            // misses and every record is rejected.
            DynamicObject adjFileVer = adjFileVMap.get(AdjFileAndRecordCommonHelper.getBizKey(record, new String[] {"adjfile.id", "standarditem.id", "startdate"}));
            if (SWCObjectUtils.isEmpty(adjFileVer)) {
                addFatalErrorMessage(extendedData, noVerMessage);
            }
        }
    }

    // 通过任职信息匹配档案
    private void matchFileByEmpPosOrgRel(List<ExtendedDataEntity> empPosOrgRelRecords) {
        List<DynamicObject> records = empPosOrgRelRecords.stream().map(ent -> ent.getDataEntity()).collect(Collectors.toList());
        // One query covers the relations of the whole batch.
        Map<Long, List<DynamicObject>> fileMap = queryAdjFileMap(records);
        String errorMsg = ResManager.loadKDString("所入参的任职{0}关联多个档案{1}，历史数据迁移需关联其中一个档案，请填写档案编号以确保唯一。", "DecAdjRecordSyncSaveValidator_1", "swc-hcdm-opplugin",
                new Object[0]);
        for (ExtendedDataEntity extendedData : empPosOrgRelRecords) {
            DynamicObject record = extendedData.getDataEntity();
            List<DynamicObject> adjFiles = fileMap.get(record.getLong("empposorgrel.id"));
            if (CollectionUtils.isNotEmpty(adjFiles)) {
                // Exactly one non-E file: the record adopts it and takes its assignment, so the
                // later passes check that file.
                if (adjFiles.size() == 1) {
                    DynamicObject adjFile = adjFiles.get(0);
                    record.set("adjfile", adjFile);
                    record.set("assignment", adjFile.get("assignment"));
                } else {
                    // Several files are listed by number, e.g. two files F1 and F2 give "F1、F2".
                    String adjFileNumsStr = adjFiles.stream().map(dy -> dy.getString("number")).collect(Collectors.joining("、"));
                    addFatalErrorMessage(extendedData, MessageFormat.format(errorMsg, record.getString("empposorgrel.number"), adjFileNumsStr));
                }
            } else {
                // No file found: the assignment comes from the relation, and with adjfile still
                // empty the status and version checks skip the record.
                record.set("assignment", record.get("empposorgrel.assignment"));
            }
        }
    }

    // 先用行政组织查任职 再查档案
    private void matchEmpPosOrgRelAndFile(List<ExtendedDataEntity> adminOrgRecords) {
        List<DynamicObject> records = adminOrgRecords.stream()
                .map(ent -> ent.getDataEntity())
                .collect(Collectors.toList());
        // Both maps are filled in place by prepareEmpPosOrgRelsAndAdjFiles.
        Map<String, DynamicObject> empPosOrgRelMap = new HashMap<>(adminOrgRecords.size());
        Map<Long, List<DynamicObject>> adjFileMap = new HashMap<>(adminOrgRecords.size());
        prepareEmpPosOrgRelsAndAdjFiles(records, empPosOrgRelMap, adjFileMap);
        String notFoundEmpMessage = ResManager.loadKDString("该员工{0}（{1}）未匹配到对应任职，请调整。", "DecAdjRecordSyncSaveValidator_2", "swc-hcdm-opplugin",
                new Object[0]);
        String foundMulAdjFileMessage = ResManager.loadKDString("该员工{0}（{1}）所填写的行政组织{2}关联多个档案{3}，历史数据迁移需关联其中一个档案，请填写档案编号以确保唯一。", "DecAdjRecordSyncSaveValidator_3",
                "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedData : adminOrgRecords) {
            DynamicObject record = extendedData.getDataEntity();
            // Built from employee.id then adminorg.id, the same fields and order as the keys in
            // queryEmpPosOrgRelMap.
            String bizKey = AdjFileAndRecordCommonHelper.getBizKey(record, new String[] {"employee.id", "adminorg.id"});
            DynamicObject empPosOrgRel = empPosOrgRelMap.get(bizKey);
            if (SWCObjectUtils.isEmpty(empPosOrgRel)) {
                addFatalErrorMessage(extendedData, MessageFormat.format(notFoundEmpMessage, record.getString("employee.name"), record.getString("employee.empnumber")));
            } else {
                // The relation is stored before the file branches, so it is kept even when the
                // record is then rejected for having several files.
                record.set("empposorgrel", empPosOrgRel);
                List<DynamicObject> adjFiles = adjFileMap.get(empPosOrgRel.getLong("id"));
                if (CollectionUtils.isEmpty(adjFiles)) {
                    record.set("assignment", empPosOrgRel.get("assignment"));
                } else if (adjFiles.size() == 1) {
                    DynamicObject adjFile = adjFiles.get(0);
                    record.set("adjfile", adjFile);
                    record.set("assignment", adjFile.get("assignment"));
                } else {
                    String adjFileNumsStr = adjFiles.stream().map(dy -> dy.getString("number")).collect(Collectors.joining("、"));
                    addFatalErrorMessage(extendedData, MessageFormat.format(foundMulAdjFileMessage,
                            record.getString("employee.name"), record.getString("employee.empnumber"),
                            record.getString("adminorg.name"), adjFileNumsStr));
                }
            }
        }
    }
 
    /**
     * Two steps: relations are found first, and their ids drive the file query, so a record whose
     * relation was not found can never get a file.
     */
    private void prepareEmpPosOrgRelsAndAdjFiles(List<DynamicObject> records, Map<String, DynamicObject> empPosOrgRelMap, Map<Long, List<DynamicObject>> adjFileMap) {
        empPosOrgRelMap.putAll(queryEmpPosOrgRelMap(records));
        Set<Long> empPosOrgRelIds = empPosOrgRelMap.values().stream()
                .map(val -> val.getLong("id"))
                .collect(Collectors.toSet());
        adjFileMap.putAll(queryAdjFileMap(empPosOrgRelIds));
    }

    // 先按任职id将有关联的档案版本查询，在去重查档案
    private Map<Long, List<DynamicObject>> queryAdjFileMap(List<DynamicObject> records) {
        // Collected into a set so each relation id is queried once.
        Set<Long> empposorgrelIds = records.stream()
                .map(dy -> dy.getLong("empposorgrel.id"))
                .collect(Collectors.toSet());
        return queryAdjFileMap(empposorgrelIds);
    }

    private Map<Long, List<DynamicObject>> queryAdjFileMap(Set<Long> empPosOrgRelIds) {
        // Matches version rows, not files; boid on a version row is the id of the file it belongs
        // to.
        QFilter empFilter = new QFilter("empposorgrel", "in", empPosOrgRelIds);
        DynamicObject[] adjFileVersions = adjFileHelper.queryOriginalArray(
                "boid,empposorgrel.id", new QFilter[] {empFilter});
        // No versions means every relation has no file; callers then get null from the map and
        // fall back to the relation's assignment.
        if (SWCArrayUtils.isEmpty(adjFileVersions)) {
            return new HashMap<>(0);
        }
        // One file can have versions under several relations. For example, rows (boid 100, rel 1),
        // (100, 2), (200, 1) give {100:{1,2}, 200:{1}}.
        Map<Long, Set<Long>> boIdToEmpPosOrgRelIdsMap = new HashMap<>(adjFileVersions.length);
        for (DynamicObject version : adjFileVersions) {
            long boId = version.getLong("boid");
            boIdToEmpPosOrgRelIdsMap.computeIfAbsent(boId, key -> new HashSet<>())
                    .add(version.getLong("empposorgrel.id"));
        }
        QFilter idFilter = new QFilter("id", "in", boIdToEmpPosOrgRelIdsMap.keySet());
        // Files in status E are left out, so they never count toward a match or toward the
        // several-files error.
        idFilter.and("filestatus", "!=", "E");
        DynamicObject[] adjFiles = adjFileHelper.load(
                "id,number,employee.id,empposorgrel.id,assignment,filestatus", 
                new QFilter[] {idFilter});
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(adjFiles.length);
        // Inverts boid to relations into relation to files. The example above gives {1:[100,200],
        // 2:[100]}, so relation 1 is ambiguous and relation 2 resolves to file 100.
        for (DynamicObject adjFile : adjFiles) {
            Set<Long> relatedEmpPosOrgRelIds = boIdToEmpPosOrgRelIdsMap.get(adjFile.getLong("id"));
            // A file loaded without a matching boid entry is skipped rather than failing.
            if (relatedEmpPosOrgRelIds != null) {
                for (Long empPosOrgRelId : relatedEmpPosOrgRelIds) {
                    resultMap.computeIfAbsent(empPosOrgRelId, key -> new ArrayList<>()).add(adjFile);
                }
            }
        }
        return resultMap;
    }
    
    private Map<String, DynamicObject> queryEmpPosOrgRelMap(List<DynamicObject> records) {
        // Sets remove repeated employees and organisations before they go into the in filters.
        Set<Long> employeeIds = new HashSet<>(records.size());
        Set<Long> adminOrgIds = new HashSet<>(records.size());
        records.forEach(record -> {
            employeeIds.add(record.getLong("employee.id"));
            adminOrgIds.add(record.getLong("adminorg.id"));
        });
        // The filters cross every employee with every organisation, so pairs no record asked for
        // can be returned; they are keyed but never looked up.
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIds);
        // Only relations not marked deleted are considered.
        QFilter delFilter = new QFilter("isdeleted", "=", "0");
        // Sorted newest first, and the merge function keeps the first value, so for each employee
        // and organisation pair the most recently created relation wins.
        DynamicObject[] empPosOrgRels = empPosOrgRelHelper.load("id,employee.id,adminorg.id,assignment", 
                new QFilter[] {empFilter, orgFilter, delFilter}, "createtime desc");
        return Arrays.stream(empPosOrgRels)
                .collect(Collectors.toMap(dy -> AdjFileAndRecordCommonHelper.getBizKey(dy, new String[] {"employee.id", "adminorg.id"}),
                        dy -> dy,
                        (k1, k2) -> k1));
    }

    // 按档案、标准项目、生效日期组成的业务主键映射记录
    private Map<String, DynamicObject> getRecordMap(List<DynamicObject> records) {
        // Keyed by file id, standard item id and start date, matching the key used to read the
        // version results.
        Map<String, DynamicObject> recordMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            recordMap.put(AdjFileAndRecordCommonHelper.getBizKey(record, new String[] {"adjfile.id", "standarditem.id", "startdate"}), 
                    record);
        }
        return recordMap;
    }
 
    // 获取入参
    private Map<String, Map<String, Object>> getMatchParams(Map<String, DynamicObject> recordMap) {
        // LinkedHashMap keeps the parameters in the order of recordMap's entries.
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : recordMap.entrySet()) {
            Map<String, Object> temMap = new HashMap<>(16);
            DynamicObject record = entry.getValue();
            // File, item, currency, employee and frequency are passed as plain ids under undotted
            // names; the dotted names carry display text for messages.
            temMap.put("adjfile", record.getLong("adjfile.id"));
            temMap.put("adjfile.number", record.getString("adjfile.number"));
            temMap.put("employee.name", record.getString("employee.name"));
            temMap.put("employee.empnumber", record.getString("employee.empnumber"));
            temMap.put("standarditem.name", record.getString("standarditem.name"));
            temMap.put("standarditem", record.getLong("standarditem.id"));
            temMap.put("startdate", record.getDate("startdate"));
            temMap.put("enddate", record.getDate("enddate"));
            temMap.put("currency", record.getLong("currency.id"));
            temMap.put("amount", record.getBigDecimal("amount"));
            temMap.put("employee", record.getLong("employee.id"));
            temMap.put("frequency", record.getLong("frequency.id"));
            matchParam.put(entry.getKey(), temMap);
        }
        return matchParam;
    }
    
}
