/*
 * Loads the scheme header, its coefficient table reference, the validity dates and the entry rows,
 * then registers one validator for submit and save. The field list limits what the validator can
 * read, so any field it checks must appear here.
 */
package kd.swc.hcdm.opplugin.scheme;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.scheme.SalaryStdScmSubmitAndSaveValidator;

/**
 * <p>Description:
 * <p> 调薪方案-提交 保存
 **/
public final class SalaryStdScmSubmitAndSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("name");
        // Dotted keys load the id and name of the referenced coefficient table together with the
        // header.
        fieldKeys.add("coefficienttab.id");
        fieldKeys.add("coefficienttab.name");
        fieldKeys.add("bsed"); // 生效日期
        fieldKeys.add("bsled"); // 失效日期
        fieldKeys.add("entryentity");
        fieldKeys.add("salarystandard");
        fieldKeys.add("standarditem");
        fieldKeys.add("salstructurent");
        fieldKeys.add("seq");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryStdScmSubmitAndSaveValidator());
    }

}
