/*
 * Plug-in for the termination operation on salary adjustment file bills. Before the transaction it
 * sets filestatus to "E" on each selected row. At the end of the transaction it collects the rows'
 * boid values and deletes the adjustment records for those ids through AdjFileApplicationService.
 * It then sets filestatus "E" on every stored hcdm_adjfileinfo row sharing one of those boids and
 * recomputes person certificates for the employees. The base class's validators run together with
 * the two added here.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileAbandonValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCheckRefrenceValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 薪酬定调薪服务模块：薪酬定薪档案单据的终止
 */
public final class SalaryAdjFileAbandonOp extends SWCCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(SalaryAdjFileAbandonOp.class);

    /**
     * Obtained once per plug-in instance from DomainFactory and used by endOperationTransaction to
     * delete the adjustment records.
     */
    private AdjFileApplicationService adjFileApplicationService = DomainFactory
            .getInstance(AdjFileApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("boid");
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
        // 人员编号
        fieldKeys.add("employee.empnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Keeps the validators that the base bill operation registers, then adds the two below.
        super.onAddValidators(args);
        // 检查用户删除的数据是否合法
        args.addValidator(new AdjFileAbandonValidator());
        // 检查是否被引用
        args.addValidator(new AdjFileCheckRefrenceValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Changes only the entities of this operation; the stored rows sharing each boid are
        // updated separately in updateStatusAbandoned.
        for (DynamicObject dataEntity : dataEntities) {
            // 废弃 filestatus 为终止
            dataEntity.set("filestatus", "E");
        }
    }


    /**
     * 删除定调薪记录，更新定调薪档案状态
     */
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        long startTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = args.getDataEntities();
        // A set, so several rows with the same boid yield one id; the same set drives both the
        // record delete and the status update.
        Set<Long> adjFileIdSet = Arrays.stream(dataEntities).map(object -> object.getLong("boid")).collect(Collectors.toSet());
        // 删除定调薪记录
        adjFileApplicationService.deleteDecAdjRecordByFileIds(adjFileIdSet);
        // 更新定调薪档案的状态
        updateStatusAbandoned(adjFileIdSet, "hcdm_adjfileinfo");
        // The logged time covers only the record delete and the status update, not the certificate
        // recalculation that follows.
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("SalaryAdjFileAbandonOp.endOperationTransaction: it takes {} milliseconds.", costTime);

        // One employee id per row, duplicates kept, passed to the certificate recalculation after
        // the status change.
        List<Long> pIds = Arrays.stream(args.getDataEntities()).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

    /**
     * Queries only filestatus for the rows of entityId whose boid is in boIds, sets each to "E"
     * and saves them in one batch; with no matching rows the array passed to save is empty.
     */
    private void updateStatusAbandoned(Set<Long> boIds, String entityId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        QFilter boFilter = new QFilter("boid", "in", boIds);
        DynamicObject[] dyObjs = serviceHelper.query("filestatus", new QFilter[]{boFilter});
        for (DynamicObject dynamicObject : dyObjs) {
            dynamicObject.set("filestatus", "E");
        }
        serviceHelper.save(dyObjs);
    }


}
