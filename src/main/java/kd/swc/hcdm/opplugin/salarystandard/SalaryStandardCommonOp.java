/*
 * Declares which fields the salary standard common operation loads, and attaches its validator;
 * the transaction step adds nothing. The platform calls onPreparePropertys before it loads the
 * selected records, so only the keys added there are filled on the entities that
 * SalaryStandardCommonValidator later inspects.
 */
package kd.swc.hcdm.opplugin.salarystandard;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.opplugin.validator.salarystandard.SalaryStandardCommonValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬标准-通用操作
 */
public final class SalaryStandardCommonOp  extends SWCDataBaseOp implements HCDMConstants {
  /**
   * This overrides without calling super, so the base class handling for this event is skipped.
   */
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
    // 事务内无额外处理
  }

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs args) {
    // Keys are appended to the platform's list rather than replacing it, so fields that other
    // plugins ask for stay loaded. Removing a key here leaves that field out of the data the
    // validator sees.
    final List<String> fieldKeys = args.getFieldKeys();
    fieldKeys.add("currency");                                     // 币别
    fieldKeys.add("amtprecision");                                 // 精度
    fieldKeys.add("monetaryunit");                                 // 货币单位
    fieldKeys.add("frequency");                                    // 频率
    fieldKeys.add("graderankseqmap");
    fieldKeys.add("isusesalaryrank");
    fieldKeys.add("isusesalarycount");
    fieldKeys.add("salarycountamount");
    fieldKeys.add("jobscm");                                       // 职务体系
    fieldKeys.add("calcmethod");                                      // 计算方法

    // Fields of the salary standard item entry and its per-item rank and count settings come next;
    // the header fields are above.
    fieldKeys.add("salarystditem");									      // 薪酬标准项
    fieldKeys.add("itemindex");										    // 行号
    fieldKeys.add("salaryitem");										    // 薪酬项目
    fieldKeys.add("userankrange");
    fieldKeys.add("itemuserank");
    fieldKeys.add("itemisusespecialrank");
    fieldKeys.add("itemusespecialrank");
    fieldKeys.add("itemisusesalarycount");

    // Grade and rank entry fields, each paired with its own sequence field.
    fieldKeys.add("gradeentry");									// 薪等-entry
    fieldKeys.add("grade");											// 薪等
    fieldKeys.add("gradeentryindex");								// 薪等-序号
    fieldKeys.add("rankentry");										// 薪档-entry
    fieldKeys.add("rank");											// 薪档
    fieldKeys.add("rankentryindex");								// 薪档-序号
    fieldKeys.add("intervalps");
    fieldKeys.add("contrastps");

    fieldKeys.add("pscontrastpropconf");								// 属性
    fieldKeys.add("pspropindex");										// 行号
    fieldKeys.add("contrastsumdata");									// 比较数据

    fieldKeys.add("standardpropvalue");									// 取值
    fieldKeys.add("graderankrange");									// 级数范围
    fieldKeys.add("sumrowindex");										// 行号

    fieldKeys.add("salarystddata_a");
    fieldKeys.add("salarystditemid_a");
    fieldKeys.add("stddata");											// 薪酬标准数据值

    // Applied range and display settings close the list.
    fieldKeys.add("appliedrange");
    fieldKeys.add("rangeid");								    		// 适用范围
    fieldKeys.add("rangetype");								    		// 适用范围类型
    fieldKeys.add("rangename");								    		// 适用范围名称
    fieldKeys.add("displayset");
    fieldKeys.add("displayproperty");								    // 显示属性
    fieldKeys.add("displaypropertyval");

  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs args) {
    // Only one validator is registered, so every salary standard check for this operation runs
    // through it.
    args.addValidator(new SalaryStandardCommonValidator());
  }
}
