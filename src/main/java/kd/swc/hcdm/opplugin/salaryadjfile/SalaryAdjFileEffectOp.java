/*
 * Plug-in for the effect operation on salary adjustment file bills. Before the transaction it
 * fills in person name and number on the entities through AdjFileApplicationService. When the
 * transaction begins it reads an optional date from the option variable var_bsed. If that date is
 * present, it calls SalaryAdjFileServiceHelper.enableToHis for hcdm_adjfileinfo with the rows'
 * boids and that date. When the transaction ends it recomputes person certificates, and afterwards
 * it shows a fixed success message. A var_bsed value that cannot be parsed stops the operation
 * with a KDBizException.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileBsedValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCertValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileEffectValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileEmpposorgrelValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 薪酬定调薪服务模块：薪酬定薪档案单据的生效
 */
public final class SalaryAdjFileEffectOp extends SWCCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(SalaryAdjFileEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // boid feeds the enableToHis call in beginOperationTransaction and employee.id feeds the
        // certificate recalculation; the other fields are made available to the validators
        // registered below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsled");
        fieldKeys.add("bsed");
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
        fieldKeys.add("number");
        fieldKeys.add("boid");
        // 定调薪档案Id
        fieldKeys.add("id");

        fieldKeys.add("name");
        // 人员编号
        fieldKeys.add("employee.empnumber");
        // 人员状态是否有效
        fieldKeys.add("employee.isdeleted");
        fieldKeys.add("enable");
        fieldKeys.add("employee.id");

        fieldKeys.add("empposorgrel");
        fieldKeys.add("empposorgrel.id");
        fieldKeys.add("stdscm.id");
        fieldKeys.add("stdscm.firstbsed");
        fieldKeys.add("depemp.id");
        fieldKeys.add("assignment");
        fieldKeys.add("biznumber");
        // 服务国家
        fieldKeys.add("country.id");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The base class's validators run alongside the four effect checks added here.
        super.onAddValidators(args);
        // 检查档案数据合法性校验器
        args.addValidator(new AdjFileCertValidator());
        args.addValidator(new AdjFileBsedValidator());
        args.addValidator(new AdjFileEmpposorgrelValidator());
        args.addValidator(new AdjFileEffectValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        AdjFileApplicationService adjFileApplicationService = DomainFactory
                .getInstance(AdjFileApplicationService.class);
        // Completes name and number on the operation's entities in place, before any transaction
        // hook runs.
        adjFileApplicationService.completePersonNameNumber(args.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 更新薪酬定调薪档案历史表
        DynamicObject[] dataEntities = args.getDataEntities();
        // Null or empty input skips the enableToHis step entirely.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // A set, so several rows of one file give a single boid.
        Set<Long> fileBOIds = Arrays.stream(dataEntities).map(object -> object.getLong("boid")).collect(Collectors.toSet());
        // The date is parsed before the transaction handle opens, so a parse failure throws here
        // and enableToHis is never reached.
        Date newBsed = getNewBsed();
        if (Objects.nonNull(newBsed)) {
            // Opens a required-scope transaction handle that try-with-resources closes whether
            // enableToHis returns or throws. With var_bsed absent or empty, this block is skipped
            // and nothing is passed to enableToHis.
            try (TXHandle txHandle = TX.required()) {
                SalaryAdjFileServiceHelper.enableToHis("hcdm_adjfileinfo", fileBOIds, newBsed, false);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        List<Long> pIds = Arrays.stream(args.getDataEntities()).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

    /**
     * 获取调整后的生效日期
     *
     * @return 生效日期，未填写时为 null
     */
    private Date getNewBsed() {
        // The adjusted date comes only from the operation option variables under the key var_bsed.
        Map<String, String> variables = getOption().getVariables();
        String bsedValue = variables.get("var_bsed");
        Date newBsed = null;
        try {
            // An absent or empty value leaves newBsed null, which the caller treats as no date to
            // apply.
            if (SWCStringUtils.isNotEmpty(bsedValue)) {
                newBsed = SWCDateTimeUtils.parseDate(bsedValue);
            }
            return newBsed;
        } catch (ParseException e) {
            // Logs the raw string and the parse message, then rethrows as KDBizException with the
            // parse message as the error text, which fails the operation.
            logger.error("填写的生效日期转换出错,获取到的字符串值为{}", bsedValue);
            logger.error("错误信息为{}", e.getMessage());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The same effect-success text is shown whatever the operation key.
        String preMsg = ResManager.loadKDString("生效成功。", "SalaryAdjFileAgainEffectOp_1",
                "swc-hcdm-opplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
        this.getOperationResult().setShowMessage(true);
    }
}
