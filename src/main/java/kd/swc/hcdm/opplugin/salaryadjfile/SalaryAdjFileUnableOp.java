/*
 * Invalidates salary adjustment files as of an end date taken from the operation variable
 * var_bsled. The base-class validators run first, followed by the invalidation and reference
 * checks. Inside the operation transaction, the decision adjustment records of every affected
 * assignment are ended, and the file business objects are moved to history; both changes share one
 * transaction handle, so they roll back together. After the transaction, person certificates are
 * recalculated for the employees of the processed files.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCheckRefrenceValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileUnableValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 失效操作
 */
public final class SalaryAdjFileUnableOp extends SWCCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(SalaryAdjFileUnableOp.class);

    /**
     * 重写以下方法以补充所需字段值
     * 参照orm单据定义的实体字段，将某些需要额外补充的字段放入集合中，会在调用操作的时候提前查询相关字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e){
        // boid and assignment are read in beginOperationTransaction to build the termination and
        // history calls.
        final List<String> fieldKeys = e.getFieldKeys();
        // 失效日期
        fieldKeys.add("bsled");
        // 生效日期
        fieldKeys.add("bsed");
        // 版本id
        fieldKeys.add("vid");
        // 当前单据状态
        fieldKeys.add("status");
        // 调薪档案状态
        fieldKeys.add("filestatus");
        fieldKeys.add("number");
        fieldKeys.add("sourcevid");
        // BO id
        fieldKeys.add("boid");
        fieldKeys.add("id");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.name");
        fieldKeys.add("assignment");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args){
        super.onAddValidators(args);
        args.addValidator(new AdjFileUnableValidator());
        args.addValidator(new AdjFileCheckRefrenceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        long startTime = System.currentTimeMillis();
        final DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before var_bsled is parsed, so a bad date is only reported when
        // there is something to invalidate.
        if(dataEntities==null||dataEntities.length<1){
            return;
        }
        final Date newBsled = this.getNewBsled();
        // Sets collapse duplicates, so two files on the same assignment produce one termination
        // entry, and each boid is moved to history once.
        final Set<Long> orgAssignmentIds = Arrays.stream(dataEntities).map(object -> object.getLong("assignment.id")).collect(Collectors.toSet());
        final Set<Long> fileBOIds = Arrays.stream(dataEntities).map(object -> object.getLong("boid")).collect(Collectors.toSet());
        List<Map<String, Object>> dataList = new ArrayList<>(orgAssignmentIds.size());
        for (Long orgAssignmentId : orgAssignmentIds) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("assignmentId", orgAssignmentId);
            // Records end the day before the new invalid date: for an invalid date D, the
            // assignment records end on D minus one day, so the two ranges do not overlap.
            data.put("endDate", SWCDateTimeUtils.addDay(newBsled, -1L));
            dataList.add(data);
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("data", dataList);
        // The termination and the history move share this handle. Any exception marks it for
        // rollback before being rethrown, so neither change is kept alone, and the finally block
        // always closes it.
        TXHandle txHandle = TX.required();
        try {
            Map<String, Object> result = IDecAdjRecordSpiService.get().terminateByAssignment(param);
            // Files move to history at newBsled itself, one day after the assignment records end.
            SalaryAdjFileServiceHelper.enableToHis("hcdm_adjfileinfo", fileBOIds, newBsled, true);
            logger.info("terminateByAssignment.result : {} ", result);
        }catch (Exception ex){
            txHandle.markRollback();
            throw ex;
        }finally {
            txHandle.close();
        }
        long costTime = System.currentTimeMillis()-startTime;
        logger.info("SalaryAdjFileUnableOp.beginOperationTransaction: it takes {} milliseconds.", costTime);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        long startTime = System.currentTimeMillis();
        // employee.id is collected per entity without removing duplicates, so an employee with
        // several files is passed to the certificate recalculation more than once.
        List<Long> pIds = Arrays.stream(e.getDataEntities()).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
        long costTime = System.currentTimeMillis()-startTime;
        logger.info("SalaryAdjFileUnableOp.endOperationTransaction: it takes {} milliseconds.", costTime);
    }

    /**
     * Reads the var_bsled option variable. A missing or empty value yields null. An unparsable
     * value is logged and rethrown as a business exception carrying the parse message, which stops
     * the operation.
     */
    private Date getNewBsled(){
        final Map<String, String> variables = this.getOption().getVariables();
        final String bsledValue = variables.get("var_bsled");
        Date newBsled = null;
        try {
            if(SWCStringUtils.isNotEmpty(bsledValue)){
                newBsled = SWCDateTimeUtils.parseDate(bsledValue);
            }
        } catch (ParseException e) {
            logger.error("填写的失效日期转换出错,获取到的字符串值为 {}",bsledValue);
            logger.error("错误信息为{}",e.getMessage());
            throw new KDBizException(e, new ErrorCode("",e.getMessage()));
        }
        return newBsled;
    }
}
