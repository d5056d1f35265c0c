/*
 * Prepares incoming salary adjustment files in the begin-transaction phase and saves them through
 * a second, nested operation in the end-transaction phase. The begin phase loads the full
 * employee, stamps the creation time, resolves the employment record (empposorgrel) for each file,
 * sets the number and status, and then runs the nested operation in validate-only mode. Files that
 * fail matching or validation go into errorFiles, which both phases read. The end phase leaves
 * those files out of the real save, hands back unused code-rule numbers for the save4sync key, and
 * then clears errorFiles.
 */
package kd.swc.hcdm.opplugin.salaryadjfile.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hcdm.business.domain.decadjrecord.AdjFileAndRecordCommonHelper;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬调薪档案同步操作插件
 */
public final class SalaryAdjFileSyncOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SalaryAdjFileSyncOp.class);
    private static final String UNDER_LINE = "_";
    /**
     * Shared between the two transaction phases. It is filled by matchEmpposorgrel and
     * invokeBizOpValidate, read by invokeBizOpValidate and endOperationTransaction, and emptied at
     * the end of endOperationTransaction once the nested save has run.
     */
    private List<DynamicObject> errorFiles = new ArrayList<>(10);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        logger.info("SalaryAdjFileSyncOp.beginOperationTransaction dataEntities size: {}",
            dataEntities.length);

        // 给人员赋值
        Set<Long> employeeIds = Arrays.stream(dataEntities)
            .map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        // Employees are reloaded with every selectable property, so later steps and the nested
        // save see a complete employee object rather than the bare reference sent in.
        QFilter filter = new QFilter("id", "in", employeeIds);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_employee");
        DynamicObject[] employees =
            empHelper.load(SWCEntityServiceHelper.getSelectProperties("hsbs_employee"), new QFilter[] {filter});
        // Keys are loaded ids, so they are unique. A file whose employee id was not found gets
        // null from this map on the next assignment.
        Map<Long, DynamicObject> empMap = Arrays.stream(employees)
            .collect(Collectors.toMap(emp -> emp.getLong("id"), emp -> emp));

        // 设置基础属性
        for (DynamicObject ent : dataEntities) {
            // The reference is overwritten with the loaded object, or with null if the employee
            // was not found. createtime is always reset to now, whatever value came in.
            ent.set("employee", empMap.get(ent.getLong("employee.id")));
            ent.set("createtime", new Date());
        }

        // 匹配人员任职记录
        this.matchEmpposorgrel(dataEntities);

        // 生成编号
        String opKey = args.getOperationKey();
        // For save4sync, only files with a blank number draw new numbers from the hcdm_adjfileinfo
        // code rule, and numbers already sent in are kept. The returned list is consumed by
        // position: with three files of which the first and third are blank, numbers[0] goes to
        // the first and numbers[1] to the third.
        if ("save4sync".equals(opKey)) {
            List<DynamicObject> noNumberList = Arrays.stream(dataEntities)
                .filter(file -> SWCStringUtils.isEmpty(file.getString("number")))
                .collect(Collectors.toList());
            if (!noNumberList.isEmpty()) {
                List<String> numbers = CodeRuleServiceHelper
                    .getNumbers("hcdm_adjfileinfo", noNumberList);
                int index = 0;
                for (DynamicObject file : noNumberList) {
                    file.set("number", numbers.get(index));
                    index++;
                }
            }
        } else {
            // 使用原单据编号，同时也修改状态
            Set<Long> boids =
                Arrays.stream(dataEntities).map(file -> file.getLong("boid")).collect(Collectors.toSet());
            // For any other key the file reuses the number of the existing current-version,
            // audited file with the same boid. A file whose boid has no such record gets a null
            // number.
            SWCDataServiceHelper fileHelper =
                new SWCDataServiceHelper("hcdm_adjfileinfo");
            QFilter boFilter = new QFilter("boid", "in", boids);
            QFilter currentFilter = new QFilter("iscurrentversion",
                "=", "1");
            QFilter statusFilter = new QFilter("filestatus", "=",
                AdjFileStatusEnum.AUDIT.getCode());
            DynamicObject[] files = fileHelper.queryOriginalArray(
                "id,number,boid",
                new QFilter[] {boFilter, currentFilter, statusFilter});
            // toMap needs at most one current audited row per boid. Two rows with the same boid
            // would make it throw IllegalStateException.
            Map<Long, String> boNumMap = Arrays.stream(files).collect(Collectors
                .toMap(file -> file.getLong("boid"), file -> file.getString("number")));
            for (DynamicObject file : dataEntities) {
                file.set("number", boNumMap.get(file.getLong("boid")));
                // 状态为空、已存储、已提交的都当成已审核
                String fileStatus = file.getString("filestatus");
                // Only a blank, storage or submit status becomes audit, and any other status is
                // left as sent.
                if (SWCStringUtils.isEmpty(fileStatus)
                    || AdjFileStatusEnum.STORAGE.getCode().equals(fileStatus)
                    || AdjFileStatusEnum.SUBMIT.getCode().equals(fileStatus)) {
                    file.set("filestatus", AdjFileStatusEnum.AUDIT.getCode());
                }
            }
        }
        // Validation runs last, so it sees the employee, number, status and employment-record
        // fields already filled in above.
        this.invokeBizOpValidate(args);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            logger.info("SalaryAdjFileSyncOp.endOperationTransaction dataEntities is empty.1");
            return;
        }

        // A copy is used so that files already rejected in the begin phase can be removed without
        // changing the entity array. If every file was rejected, nothing is saved or recycled.
        List<DynamicObject> waitSaveList = new ArrayList<>(Arrays.asList(dataEntities));
        if (CollectionUtils.isNotEmpty(this.errorFiles)) {
            waitSaveList.removeAll(this.errorFiles);
            if (CollectionUtils.isEmpty(waitSaveList)) {
                logger.info("SalaryAdjFileSyncOp.endOperationTransaction dataEntities is empty.2");
                return;
            }
        }
        logger.info("SalaryAdjFileSyncOp.endOperationTransaction waitSaveList size is: {}",
            waitSaveList.size());

        // 执行标准保存操作
        String opKey = args.getOperationKey();
        // The swcSkipCheckData option picks the variant: "1" selects the noverify operation, and
        // anything else, including the default "0", selects the checking one. save4sync maps to
        // save or savenoverify, and other keys map to saveafteraudit or saveafterauditnoverify.
        // This must stay identical to the mapping in invokeBizOpValidate so that what was
        // validated is what gets saved.
        String swcSkipCheckData = this.getOption().getVariableValue("swcSkipCheckData", "0");
        String bizOpKey;
        if ("save4sync".equals(opKey)) {
            bizOpKey = SWCStringUtils.equals("1", swcSkipCheckData)
                ? "savenoverify" : "save";
        } else {
            bizOpKey =
                SWCStringUtils.equals("1", swcSkipCheckData)
                    ? "saveafterauditnoverify"
                    : "saveafteraudit";
        }
        logger.info("SalaryAdjFileSyncOp.endOperationTransaction bizOpKey is: {}", bizOpKey);
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The nested call sets the same right and data-permission flags as the validation call,
        // but without onlyvalidate, so here it actually saves.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission",
            "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission",
            "true");
        OperationResult operationResult =
            opImpl.localInvokeOperation(bizOpKey,
                waitSaveList.toArray(new DynamicObject[waitSaveList.size()]), operateOption);
        // The nested result, the files submitted to it and this operation's own result are handed
        // to the shared helper used by the validation step as well.
        AdjFileAndRecordCommonHelper.handleOperationResult(operationResult, waitSaveList,
            this.getOperationResult());
        // The primary keys that saved successfully decide which files keep their numbers in
        // recycleNumbers.
        Set<Object> successIds = new HashSet<>(operationResult.getSuccessPkIds());

        if (null != operationResult) {
            logger.info("SalaryAdjFileSyncOp.endOperationTransaction operationResult is: {}",
                operationResult);
        } else {
            logger.info("SalaryAdjFileSyncOp.endOperationTransaction operationResult is null");
        }
        this.recycleNumbers(opKey, waitSaveList, successIds);

        this.errorFiles.clear();
    }

    /**
     * Only save4sync draws numbers from the code rule, so only that key recycles. Any other key
     * reused an existing file's number, which must not be handed back. Each file whose id is not
     * among the successful ids has its number returned. For example, with ids 10, 11 and 12 and
     * successes {10, 12}, only the number of file 11 is recycled.
     */
    private void recycleNumbers(String opKey, List<DynamicObject> waitSaveList,
        Set<Object> allSuccessIds) {
        // 回收编号
        if ("save4sync".equals(opKey)) {
            List<DynamicObject> saveFailFiles = new ArrayList<>(waitSaveList.size());
            List<String> recycleNumbers = new ArrayList<>(waitSaveList.size());
            for (DynamicObject file : waitSaveList) {
                if (allSuccessIds.contains(file.getLong("id"))) {
                    continue;
                }
                saveFailFiles.add(file);
                recycleNumbers.add(file.getString("number"));
            }
            if (CollectionUtils.isNotEmpty(saveFailFiles)) {
                CodeRuleServiceHelper.recycleBatchNumber("hcdm_adjfileinfo",
                    saveFailFiles.toArray(new DynamicObject[saveFailFiles.size()]), null,
                    recycleNumbers.toArray(new String[0]));
            }
        }
    }

    /**
     * Runs the same nested operation as endOperationTransaction, but with onlyvalidate set, so
     * failures are known before the real save. Files already in errorFiles from employment-record
     * matching are not validated again.
     */
    private void invokeBizOpValidate(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        List<DynamicObject> waitSaveList = new ArrayList<>(Arrays.asList(dataEntities));
        if (CollectionUtils.isNotEmpty(this.errorFiles)) {
            waitSaveList.removeAll(this.errorFiles);
            if (CollectionUtils.isEmpty(waitSaveList)) {
                logger.info("SalaryAdjFileSyncOp.invokeBizOpValidate dataEntities is empty.2");
                return;
            }
        }

        // 仅校验标准保存操作
        String swcSkipCheckData = this.getOption().getVariableValue("swcSkipCheckData", "0");
        String opKey = args.getOperationKey();
        String bizOpKey;
        if ("save4sync".equals(opKey)) {
            bizOpKey = SWCStringUtils.equals("1", swcSkipCheckData)
                ? "savenoverify" : "save";
        } else {
            bizOpKey =
                    SWCStringUtils.equals("1", swcSkipCheckData)
                            ? "saveafterauditnoverify"
                            : "saveafteraudit";
        }
        logger.info("SalaryAdjFileSyncOp.invokeBizOpValidate bizOpKey is: {}", bizOpKey);
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission",
            "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission",
            "true");
        operateOption.setVariableValue("onlyvalidate",
            "true");
        OperationResult operationResult = opImpl.localInvokeOperation(bizOpKey,
            waitSaveList.toArray(new DynamicObject[0]), operateOption);
        AdjFileAndRecordCommonHelper.handleOperationResult(operationResult, waitSaveList,
            this.getOperationResult());
        // When validation fails, every validated file whose primary key is not among the
        // successful ones is added to errorFiles. endOperationTransaction then leaves it out of
        // the save.
        if (null != operationResult && !operationResult.getValidateResult().isSuccess()) {
            logger.info("SalaryAdjFileSyncOp.invokeBizOpValidate operationResult is: {}",
                operationResult);
            Set<Object> successPkIds = new HashSet<>(operationResult.getSuccessPkIds());
            for (DynamicObject adjFile : waitSaveList) {
                if (!successPkIds.contains(adjFile.getPkValue())) {
                    this.errorFiles.add(adjFile);
                }
            }
        } else {
            logger.info("SalaryAdjFileSyncOp.invokeBizOpValidate operationResult is null");
        }
    }

    /**
     * Files without an employment record are matched on employee, admin org, and position and/or
     * job, then narrowed by the effective date bsed. Files that already carry a record only have
     * their blank assignment, position and job filled from it. Every failure adds an error message
     * and puts the file in errorFiles.
     */
    private void matchEmpposorgrel(DynamicObject[] dataEntities) {
        // 匹配或设置任职记录，匹配的逻辑为employee+adminorg+position+job+bsed匹配
        List<DynamicObject> noEmpFiles = Arrays.stream(dataEntities)
            .filter(dy -> SWCObjectUtils.isEmpty(dy.getDynamicObject("empposorgrel")))
            .collect(Collectors.toList());

        Map<String, List<DynamicObject>> posEmpMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> jobEmpMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> empOrgRelMap = new HashMap<>(16);
        // The three maps are built in one query from files that lack an employment record, and
        // they are keyed the same way as the lookups below.
        this.prepareEmpposorgrelInfo(noEmpFiles, posEmpMap, jobEmpMap, empOrgRelMap);

        for (DynamicObject file : dataEntities) {
            // A missing empgroup is set to the fixed id 1019.
            if (SWCObjectUtils.isEmpty(file.getDynamicObject("empgroup"))) {
                // 设置默认值
                file.set("empgroup", 1019L);
            }

            // 如果任职记录传了，以任职记录上的信息为准，如果任职记录为空，岗位或职位为空，则报错
            DynamicObject empposorgrel = file.getDynamicObject("empposorgrel");
            // A supplied employment record wins only for blank fields. A position, job or
            // assignment that was sent in explicitly is kept even if it differs from the record.
            if (!SWCObjectUtils.isEmpty(empposorgrel)) {
                if (SWCObjectUtils.isEmpty(file.getDynamicObject("assignment"))) {
                    file.set("assignment",
                        empposorgrel.getDynamicObject("assignment"));
                }
                if (SWCObjectUtils.isEmpty(file.getDynamicObject("position"))) {
                    file.set("position",
                        empposorgrel.getDynamicObject("position"));
                }
                if (SWCObjectUtils.isEmpty(file.getDynamicObject("job"))) {
                    file.set("job",
                        empposorgrel.getDynamicObject("job"));
                }
            } else {
                DynamicObject position = file.getDynamicObject("position");
                DynamicObject job = file.getDynamicObject("job");
                List<DynamicObject> matchEmpposorgrels;
                // The lookup key follows which fields are present: both position and job use the
                // four-part map, otherwise the position-only or job-only map is used. With
                // employee 5, org 7, position 9 and job 11, the key is "5_7_9_11". It must equal
                // the key getBizKey builds from the same fields.
                if (!SWCObjectUtils.isEmpty(position) && !SWCObjectUtils.isEmpty(job)) {
                    matchEmpposorgrels = empOrgRelMap.get(
                        file.getString("employee.id") + UNDER_LINE + file.getString("adminorg.id")
                            + UNDER_LINE + position.getLong("id") + UNDER_LINE
                            + job.getLong("id"));
                } else if (!SWCObjectUtils.isEmpty(position)) {
                    matchEmpposorgrels = posEmpMap.get(
                        file.getString("employee.id") + UNDER_LINE + file.getString("adminorg.id")
                            + UNDER_LINE + position.getLong("id"));
                } else if (!SWCObjectUtils.isEmpty(job)) {
                    matchEmpposorgrels = jobEmpMap.get(
                        file.getString("employee.id") + UNDER_LINE + file.getString("adminorg.id")
                            + UNDER_LINE + job.getLong("id"));
                } else {
                    // 岗位或职位为空，则报错
                    this.getOperationResult().addErrorInfo(
                        AdjFileAndRecordCommonHelper.buildErrMessage(file,
                            ResManager.loadKDString("岗位或职位未填写，需填写其中一个。",
                                "SalaryAdjFileSyncOp_2", "swc-hcdm-opplugin", new Object[0])));
                    // The file has nothing to match on, so it is skipped for the rest of the loop.
                    this.errorFiles.add(file);
                    continue;
                }

                if (CollectionUtils.isEmpty(matchEmpposorgrels)) {
                    // 任职记录为空，则报错
                    this.getOperationResult().addErrorInfo(
                        AdjFileAndRecordCommonHelper.buildErrMessage(
                            file, ResManager.loadKDString("根据所填写的人员、行政组织、岗位或职位未匹配到人员任职。",
                                "SalaryAdjFileSyncOp_0", "swc-hcdm-opplugin", new Object[0])));
                    this.errorFiles.add(file);
                } else {
                    // 比对bsed，需在任职记录的startdate与enddate之间
                    empposorgrel =
                        this
                            .matchEmpposorgrelByBsed(matchEmpposorgrels,
                                file.getDate("bsed"));
                    if (SWCObjectUtils.isEmpty(empposorgrel)) {
                        // bsed未匹配到任职记录，报错
                        this.getOperationResult()
                            .addErrorInfo(
                                AdjFileAndRecordCommonHelper.buildErrMessage(file,
                                    ResManager.loadKDString(
                                        "根据所填写的人员、行政组织、岗位或职位、生效日期未匹配到人员任职。",
                                        "SalaryAdjFileSyncOp_1", "swc-hcdm-opplugin", new Object[0])));
                        this.errorFiles.add(file);
                    } else {
                        // 更新
                        if (null != empposorgrel) {
                            // After a match, position and job are overwritten from the record
                            // along with assignment, so the file always agrees with the record it
                            // points to.
                            file.set("empposorgrel", empposorgrel);
                            file.set("assignment",
                                empposorgrel.getDynamicObject("assignment"));
                            file.set("position",
                                empposorgrel.getDynamicObject("position"));
                            file.set("job",
                                empposorgrel.getDynamicObject("job"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads, in one query, every undeleted employment record whose employee and admin org are
     * among the files' values and whose position or job is among them. Because the id sets are
     * combined, records belonging to no single file can be loaded too. They only end up under keys
     * no file asks for. The same list is grouped three times, so one record can appear in all
     * three maps.
     */
    private void prepareEmpposorgrelInfo(List<DynamicObject> noEmpFiles,
        Map<String, List<DynamicObject>> posEmpMap, Map<String, List<DynamicObject>> jobEmpMap,
        Map<String, List<DynamicObject>> empOrgRelMap) {
        Set<Long> employeeIds = new HashSet<>(noEmpFiles.size());
        Set<Long> positionIds = new HashSet<>(noEmpFiles.size());
        Set<Long> jobIds = new HashSet<>(noEmpFiles.size());
        Set<Long> adminOrgIds = new HashSet<>(noEmpFiles.size());
        for (DynamicObject file : noEmpFiles) {
            employeeIds.add(file.getLong("employee.id"));
            positionIds.add(file.getLong("position.id"));
            jobIds.add(file.getLong("job.id"));
            adminOrgIds.add(file.getLong("adminorg.id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("adminorg", "in", adminOrgIds);
        filter.and("isdeleted", "=", false);
        QFilter pjFilter = new QFilter("position", "in", positionIds);
        pjFilter.or("job", "in", jobIds);
        List<DynamicObject> empposorgrels = Arrays.asList(helper.load(
            SWCEntityServiceHelper.getSelectProperties("hsbs_empposorgrel"),
            new QFilter[] {filter, pjFilter}));
        // Each key array lists the fields in the same order as the string keys built in
        // matchEmpposorgrel: employee, admin org, then position and/or job.
        String[] empPosKeyComp = {"employee.id", "adminorg.id", "position.id"};
        posEmpMap.putAll(empposorgrels.stream().collect(Collectors
            .groupingBy(dy -> AdjFileAndRecordCommonHelper.getBizKey(dy, empPosKeyComp))));
        String[] empJobKeyComp = {"employee.id", "adminorg.id", "job.id"};
        jobEmpMap.putAll(empposorgrels.stream().collect(Collectors
            .groupingBy(dy -> AdjFileAndRecordCommonHelper.getBizKey(dy, empJobKeyComp))));
        String[] empPosJobKeyComp = {"employee.id", "adminorg.id", "position.id", "job.id"};
        empOrgRelMap.putAll(empposorgrels.stream().collect(Collectors
            .groupingBy(dy -> AdjFileAndRecordCommonHelper.getBizKey(dy, empPosJobKeyComp))));
    }

    /**
     * The caller never passes an empty list. A single candidate is returned without checking bsed.
     * With several candidates, the first whose start and end days enclose bsed, ends inclusive, is
     * returned, and null if none does. For example, a bsed equal to a record's end day still
     * matches it.
     */
    private DynamicObject matchEmpposorgrelByBsed(List<DynamicObject> matchEmpposorgrels,
        Date bsed) {
        if (matchEmpposorgrels.size() == 1) {
            return matchEmpposorgrels.get(0);
        } else {
            for (DynamicObject empposorgrel : matchEmpposorgrels) {
                Date startDate = empposorgrel.getDate("startdate");
                Date endDate = empposorgrel.getDate("enddate");
                if (!SWCDateTimeUtils.dayBefore(bsed, startDate)
                    && !SWCDateTimeUtils.dayAfter(bsed, endDate)) {
                    return empposorgrel;
                }
            }
            return null;
        }
    }

}
