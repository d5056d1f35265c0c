/*
 * Plug-in for the save operation on salary adjustment file bills, declared non-final with
 * protected fields so that subclasses can extend it. It loads the fields checked by eight
 * validators: certificate, code rule, work relation, field relation, unchangeable fields,
 * uniqueness, status and effective date. On the save key it copies the bill status into
 * filestatus, and on every key it fills in person name and number. When the transaction ends, it
 * recomputes person certificates for the employees.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileBsedValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCertValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCodeRuleValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileEmpposorgrelValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileFieldRelationValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileNotUpdateFieldValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileStatusValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileUniqueKeyValidator;

/**
 * 薪酬定调薪服务模块: 薪酬定薪档案单据的保存
 */
public class SalaryAdjFileSaveOp extends AbstractOperationServicePlugIn {

    protected Map<String, List<DynamicObject>> entityDynamicObject = new NullableConcurrentHashMap<>(16, true);

    protected Set<Long> validatorErrorAdjFileIds = new NullableConcurrentHashSet<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // status is the value copied into filestatus before the transaction, and employee.id feeds
        // the certificate recalculation when the transaction ends. The remaining fields are loaded
        // for the validators registered below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsled");
        fieldKeys.add("boid");
        fieldKeys.add("bsed");
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
        fieldKeys.add("salarystructure.id");
        fieldKeys.add("employee.id");
        fieldKeys.add("name");
        fieldKeys.add("empposorgrel");
        // 工作关系
        fieldKeys.add("empposorgrel.id");
        // 薪酬标准
        fieldKeys.add("stdscm.id");
        // 档案生效日期
        fieldKeys.add("stdscm.firstbsed");
        fieldKeys.add("org.id");
        // 服务国家
        fieldKeys.add("country.id");
        // 人员编号
        fieldKeys.add("employee.empnumber");
        // 人员状态是否有效
        fieldKeys.add("employee.isdeleted");

        // 调薪取值字段,默认:任职经历的组织、职位、职务、职级、岗位,用于判断是否只保存了任职经历字段的值
        fieldKeys.add("assignment");
        fieldKeys.add("adminorg");
        fieldKeys.add("job");
        fieldKeys.add("position");
        fieldKeys.add("empgroup");
    }

    /**
     * All eight validators are added without calling the base hook, so this list is the full set
     * for this plug-in.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 检查档案数据合法性校验器
        args.addValidator(new AdjFileCertValidator());

        // 编码格式校验
        args.addValidator(new AdjFileCodeRuleValidator());
        args.addValidator(new AdjFileEmpposorgrelValidator());
        // 新定调薪档案字段与标准数据的校验关系
        args.addValidator(new AdjFileFieldRelationValidator());
        // 校验类型关系只有为编辑状态才校验关键字段修改
        args.addValidator(new AdjFileNotUpdateFieldValidator());
        // 校验定调薪档案的唯一性
        args.addValidator(new AdjFileUniqueKeyValidator());
        // 状态校验
        args.addValidator(new AdjFileStatusValidator());
        // 生效日期校验
        args.addValidator(new AdjFileBsedValidator());
    }

    /**
     * 保存时按单据状态设置档案状态，并补全人员姓名和编号
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Only the "save" key rewrites filestatus, and other keys bound to this plug-in go
        // straight to name and number completion. Example: a status of "C" gives filestatus "C",
        // while an empty status gives "A".
        if ("save".equals(args.getOperationKey())) {
            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                String status = dataEntity.getString("status");
                if (StringUtils.isEmpty(status)) {
                    dataEntity.set("filestatus", "A");
                } else {
                    dataEntity.set("filestatus", status);
                }
            }
        }
        // Runs for every operation key, after the filestatus step, and changes the entities in
        // place.
        AdjFileApplicationService adjFileApplicationService = DomainFactory
                .getInstance(AdjFileApplicationService.class);
        adjFileApplicationService.completePersonNameNumber(args.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Runs the base hook first, then recomputes certificates for one employee id per row, with
        // duplicates kept.
        super.endOperationTransaction(args);
        List<Long> pIds = Arrays.stream(args.getDataEntities()).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

}
