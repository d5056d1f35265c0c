/*
 * Handles the approval operations of salary-adjustment application bills. Before validation it
 * fills each entry's default adjustment reason and, for "wfauditpass" and "submiteffect", adds a
 * must-input check. Inside the transaction a pass, or a submit-and-take-effect, creates
 * confirmation persons in batches, stamps the audit date and swaps the header and entry scheme
 * references for records fetched through AdjApprscmHelper. A rejection only swaps the references.
 * After the transaction, pass and submit-and-take-effect write a sync record for each bill.
 */
package kd.swc.hcdm.opplugin.applybill;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprscm.AdjApprscmHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.apprbillsyncrecord.ApplyBillSyncRecordServiceHelper;
import kd.swc.hcdm.opplugin.validator.common.biz.MustInputValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 调薪审批
 */
public final class AdjApprovalOp extends SWCCoreBaseBillOp {

    private static Log logger = LogFactory.getLog(AdjApprovalOp.class);

    private AdjApprovalApplicationService adjApprovalApplicationService;

    /**
     * The application service is fetched once per plugin instance and is used only by
     * tryCreateAdjConfirmInfo.
     */
    public AdjApprovalOp() {
        this.adjApprovalApplicationService = DomainFactory
                .getInstance(AdjApprovalApplicationService.class);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are added to the framework's own list, and only listed properties are loaded onto
        // the bills the later steps read.
        List<String> fieldKeys = e.getFieldKeys();
        // 单据状态、生效日期、调薪原因、方案确认通知模板、消息模板
        fieldKeys.add("billstatus");
        fieldKeys.add("bsed");
        fieldKeys.add("salaryadjrsn");
        fieldKeys.add("decadjconfirmtpl");
        fieldKeys.add("msgtpl");
        fieldKeys.add("buttonselect");
        fieldKeys.add("billname");
        fieldKeys.add("billno");
        fieldKeys.add("salaryadjscm");
        // 审批日期
        fieldKeys.add("auditdate");
        // 创建人
        fieldKeys.add("creator");
        // 国家/地区
        fieldKeys.add("country");
        // 审批信息
        fieldKeys.add("applybillent");
        // 调薪原因归因类型
        fieldKeys.add("salaryadjrsn.attributiontype");

        // 申请明细字段
        fieldKeys.add("applybillent.adjfile");
        fieldKeys.add("applybillent.adjfilev");
        //人员信息
        fieldKeys.add("applybillent.adjfilev.employee");
        //行政组织
        fieldKeys.add("applybillent.adjfilev.empposorgrel");
        //标准
        fieldKeys.add("applybillent.stdscmv");
        fieldKeys.add("applybillent.amount");
        fieldKeys.add("applybillent.overstandardtype");
        fieldKeys.add("applybillent.salarypercent");
        fieldKeys.add("applybillent.salaryseeprate");
        fieldKeys.add("applybillent.frequency");
        fieldKeys.add("applybillent.salarygrade");
        fieldKeys.add("applybillent.salaryrank");
        fieldKeys.add("applybillent.salarystdv");
        fieldKeys.add("applybillent.salarystdv.currency");
        fieldKeys.add("applybillent.graderankrange");
        fieldKeys.add("applybillent.excesscontrol");
        fieldKeys.add("applybillent.precurrency");
        fieldKeys.add("applybillent.currency");
        fieldKeys.add("applybillent.preamount");
        // 员工
        fieldKeys.add("applybillent.employee");
        fieldKeys.add("applybillent.employee.name");
        fieldKeys.add("applybillent.employee.empnumber");
        fieldKeys.add("applybillent.startdate");
        fieldKeys.add("applybillent.enddate");
        fieldKeys.add("applybillent.isvalidate");
        // 标准
        fieldKeys.add("applybillent.standarditem");
        fieldKeys.add("applybillent.standarditem.name");
        fieldKeys.add("applybillent.isinpermscope");
        fieldKeys.add("applybillent.exratevalue");
        fieldKeys.add("applybillent.matchtype");
        fieldKeys.add("applybillent.isusesalaryrank");
        fieldKeys.add("applybillent.stdcurrency");
        fieldKeys.add("applybillent.graderankshow");
        fieldKeys.add("applybillent.joblevel");
        fieldKeys.add("applybillent.jobgrade");
        fieldKeys.add("applybillent.startdate");
        fieldKeys.add("applybillent.adminorg");
        fieldKeys.add("applybillent.manageadminorg");
        fieldKeys.add("applybillent.empgroup");
        fieldKeys.add("applybillent.hcdmorg");
        fieldKeys.add("applybillent.assignment");
        fieldKeys.add("applybillent.country");
        fieldKeys.add("applybillent.position");
        fieldKeys.add("applybillent.job");
        fieldKeys.add("applybillent.entsalaryadjscm");
        fieldKeys.add("applybillent.entsalaryadjrsn");
        fieldKeys.add("effectivedate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // With no operation metadata the key is null, so neither equals test below matches and no
        // must-input validator is added.
        String operateKey = operateMeta != null ? (String) operateMeta.get("key") : null;

        DynamicObject[] entities = args.getDataEntities();
        // Default reasons are filled before any validator is added, so the validators see the
        // filled reasons instead of blanks.
        if (entities != null && entities.length > 0) {
            // 补全明细行默认调薪原因
            for (DynamicObject entity : entities) {
                ApplyBillCommonHelper.fillEntryDefaultSalaryAdjRsn(entity);
            }
        }

        // 必录项校验
        if ("wfauditpass".equals(operateKey) || "submiteffect".equals(operateKey)) {
            // Only the pass and submit-and-take-effect operations get the must-input check;
            // rejections skip it.
            args.addValidator(new MustInputValidator("1"));
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "wfauditpass" :
                wfAuditPass(e);
                break;
            case "wfauditnotpass":
                wfAuditNotPass(e);
                break;
            // Submit-and-take-effect runs exactly the same steps as an approval pass.
            case "submiteffect" :
                wfAuditPass(e);
                break;
            // Any other operation key adds no work inside the transaction.
            default :
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        final String operationKey = e.getOperationKey();
        switch (operationKey) {
        case "wfauditpass":
        case "submiteffect":
            // Sync records are written after the transaction, and only for the two operations that
            // ran wfAuditPass; a rejection writes none.
            DynamicObject[] dataEntities = e.getDataEntities();
            ApplyBillSyncRecordServiceHelper.saveApplyBillSyncRecordForApplyBill(dataEntities, operationKey,
                    "hcdm_applybill","applybillent");
            break;
        default:
            break;
        }
    }

    /**
     * 审批通过
     * 
     * @param e 操作参数
     */
    private void wfAuditPass(BeginOperationTransactionArgs e) {
        logger.info("go in to the wfAuditPass");
        // TX.required joins the running transaction or starts one; on any exception the
        // transaction is marked for rollback and the exception is rethrown, so the operation fails
        // with nothing committed.
        try (final TXHandle tx = TX.required()) {
            try {
                // 调薪做完之后获取
                //更新后的标准信息
                adjDoSomeThingAfterWfPass(e.getDataEntities());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * @Description 调薪审批通过进行一些赋值
     * @param adjDataEntities 调薪单数据
     */
    private void adjDoSomeThingAfterWfPass(DynamicObject[] adjDataEntities) {

        // 1.审批日期赋值
        Date date = new Date();
        // Confirmation persons are created before the scheme references below are replaced, so the
        // service still sees the bills' original salaryadjscm values.
        tryCreateAdjConfirmInfo(adjDataEntities);

        // 获取调薪方案的源版本id
        Set<Long> salaryadjscmVid = new HashSet<>(16);
        // Gathers the header's source version id and every entry's source version id into one set,
        // so a scheme shared by many bills or rows is queried once.
        for (DynamicObject dataEntity : adjDataEntities) {
            Long sourcevid = dataEntity.getLong("salaryadjscm.sourcevid");
            DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
            for(DynamicObject dynamicObject :applybillent){
                salaryadjscmVid.add(dynamicObject.getLong("entsalaryadjscm.sourcevid"));
            }
            salaryadjscmVid.add(sourcevid);
        }
        // The query uses source version ids, while the loop below looks records up by each
        // scheme's own id. For example, a header scheme with id 200 and sourcevid 100 adds 100 to
        // the query and then calls get(200).
        Map<Long, DynamicObject> boidApprScmMap = AdjApprscmHelper.queryAdjApprScmByIds(salaryadjscmVid);


        // 更新调薪单申请单据中和申请信息中标准字段的快照值; 更新调薪申请单中的审批日期
        for (DynamicObject dataEntity : adjDataEntities) {
            Long boid  = dataEntity.getLong("salaryadjscm.id");
            // Every bill handled in one call gets the same Date instance, taken once before the
            // loop.
            dataEntity.set("auditdate", date);
            logger.info(MessageFormat.format("date is[{0}], set after auditdate[{1}]", date, dataEntity.getDate("auditdate")));

            DynamicObject version = boidApprScmMap.get(boid);
            // When no record matches, the header keeps the scheme it already has.
            if(version != null){
                dataEntity.set("salaryadjscm", version);
            }

            // 2.将申请单据单据中的标准数据改为申请单据中调薪标准数据
            DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
            // Each entry row is processed separately, because rows may point to a scheme different
            // from the header's.
            for(DynamicObject dynamicObject : applybillent){
                Long entSalaryAdjScmBoId = dynamicObject.getLong("entsalaryadjscm.id");
                dynamicObject.set("entsalaryadjscm", boidApprScmMap.get(entSalaryAdjScmBoId));
            }
        }
    }

    /**
     * @Description 分批创建调薪确认人员信息
     * @param billEntities 单据实体
     **/
    private void tryCreateAdjConfirmInfo(DynamicObject[] billEntities) {
        // 每批1000条
        int batchSize = 1000;
        // Processes the bills in slices of at most 1000. With 2500 bills the slices are [0,1000),
        // [1000,2000) and [2000,2500), because end is clamped to the array length. An empty array
        // makes no service call.
        for (int i = 0; i < billEntities.length; i += batchSize) {
            int end = Math.min(i + batchSize, billEntities.length);
            // copyOfRange builds a new array holding the same bill objects, so the service works
            // on the live entities.
            DynamicObject[] subArray = Arrays.copyOfRange(billEntities, i, end);

            adjApprovalApplicationService.createAdjConfirmPerson(subArray);
        }
    }

    /**
     * 审批不通过
     * 
     * @param e 操作参数
     */
    private void wfAuditNotPass(BeginOperationTransactionArgs e) {
        // A rejection does only the reference swap: no audit date, no confirmation persons and,
        // after the transaction, no sync record.
        adjDoSomeThingAfterAuditNoPass(e.getDataEntities());
    }

    /**
     * @Description 审批不通过情况，重新设置相关调薪方案
     * @param dataEntities 数据实体
     */
    private void adjDoSomeThingAfterAuditNoPass(DynamicObject[] dataEntities) {
        // 获取调薪方案的源版本id
        Set<Long> salaryadjscmVid = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long sourcevid = dataEntity.getLong("salaryadjscm.sourcevid");
            DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
            for(DynamicObject dynamicObject :applybillent){
                salaryadjscmVid.add(dynamicObject.getLong("entsalaryadjscm.sourcevid"));
            }
            salaryadjscmVid.add(sourcevid);
        }
        Map<Long, DynamicObject> boidApprScmMap = AdjApprscmHelper.queryAdjApprScmByIds(salaryadjscmVid);

        // 更新调薪单申请单据中和申请信息中标准字段的快照值
        for (DynamicObject dataEntity : dataEntities) {
            Long boid  = dataEntity.getLong("salaryadjscm.id");
            // 1.将申请单据单据中的标准数据改为查询到的数据
            dataEntity.set("salaryadjscm", boidApprScmMap.get(boid));
            DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
            for(DynamicObject dynamicObject : applybillent){
                Long entSalaryAdjScmBoId = dynamicObject.getLong("entsalaryadjscm.id");
                dynamicObject.set("entsalaryadjscm", boidApprScmMap.get(entSalaryAdjScmBoId));
            }
        }
    }
}
