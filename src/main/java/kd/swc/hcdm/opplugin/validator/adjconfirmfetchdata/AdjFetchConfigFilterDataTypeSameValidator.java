/*
 * Checks the filter condition rows of a fetch configuration: when a row's compare value type is
 * TYPE_DECADJCONFIRM, the filter field's data type and the compare value's data type must be
 * equal. Rows of any other value type are not checked, and each mismatching row produces its own
 * error.
 */
package kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.common.applybill.enums.DecAdjConditionValueTypeEnum;

/**
 * 比较值类型为定调薪单取数配置字段时，过滤字段数据类型与比较值数据类型须保持一致。
 */
public class AdjFetchConfigFilterDataTypeSameValidator extends AbstractValidator {

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject adjFetchConfigDynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection filterEntry = adjFetchConfigDynamicObject.getDynamicObjectCollection("filterentry");

            for(int index = 0 ; index < filterEntry.size(); index ++ ){
                DynamicObject dynamicObject = filterEntry.get(index);
                String valueType = dynamicObject.getString("valuetype");
                // The comparison is exact, so two different data type codes fail here even if both
                // are numeric, unlike the fetch field check where amount, percent and numeric may
                // convert.
                if(DecAdjConditionValueTypeEnum.TYPE_DECADJCONFIRM.getCode().equals(valueType) && !HRStringUtils.equals(dynamicObject.getString("filterdatatype"),dynamicObject.getString("comparedatatype"))){
                    // The row shown is index + 1, so the first row reads as row 1; errors are
                    // added per row, not combined.
                    String errorMsg = ResManager.loadKDString("“过滤条件分录”第“{0}”行，当比较值类型为【{1}】时，字段类型与比较值类型需保持一致。",
                            "AdjFetchConfigDataTypeSameValidator_0", "swc-hcdm-opplugin"
                            , new Object[]{(index + 1),DecAdjConditionValueTypeEnum.TYPE_DECADJCONFIRM.getDesc()});
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
