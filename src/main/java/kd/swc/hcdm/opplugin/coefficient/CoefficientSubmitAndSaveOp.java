/*
 * Prepares and validates submit-and-save of coefficient records. Before adding validators, it
 * derives isincludesub from dimclass on each entity, so the flag is true only for the
 * haos_adminorghrf7 dimension class and false for any other. It then adds required, permission and
 * uniqueness validators in that order. beforeExecuteOperationTransaction only defers to the base
 * class.
 */
package kd.swc.hcdm.opplugin.coefficient;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hcdm.opplugin.validator.coefficient.CoefficientDimUniqueValidator;
import kd.swc.hcdm.opplugin.validator.coefficient.CoefficientPermissionValidator;
import kd.swc.hcdm.opplugin.validator.coefficient.CoefficientSubmitAndSaveValidator;

public final class CoefficientSubmitAndSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("coefficienttab.id");
        fieldKeys.add("coefficienttab");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("boid");
        fieldKeys.add("dimclass");
        fieldKeys.add("dimvalue");
        fieldKeys.add("isincludesub");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // 适用子组织 用编码接口
        DynamicObject[] entities = args.getDataEntities();
        // With a null entity array the flag step is skipped, but the validators are still added.
        if (entities != null) {
            for (DynamicObject entity : entities) {
                String dimClass = entity.getString("dimclass");
                // A null dimclass gives false, since equalsIgnoreCase on the literal returns false
                // for null; the match ignores case.
                entity.set("isincludesub", "haos_adminorghrf7".equalsIgnoreCase(dimClass));
            }
        }
        args.addValidator(new CoefficientSubmitAndSaveValidator());//必填
        args.addValidator(new CoefficientPermissionValidator());//权限
        args.addValidator(new CoefficientDimUniqueValidator());//唯一

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
    }
}
