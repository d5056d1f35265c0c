/*
 * Checks that each fetch field's data type, as declared in the metadata of the entity chosen as
 * fetch source, fits the data type recorded on its fetch field entry row. The field's type is read
 * from the "codeMap" that AdjConfirmFetchData.getPropertyClassMap builds over all entities of that
 * type, with the id type treated as LONG. Amount, percent and numeric may stand in for one
 * another; any other type must match exactly. Each entity gets at most one combined error naming
 * its offending fields.
 */
package kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjConfirmFetchData;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;
import kd.swc.hcdm.common.enums.AdjVarCfgDataTypeEnum;

/**
 * 定调薪单取数配置-取数字段与定调薪变量配置字段-数据类型保持一致
 */
public class AdjFetchConfigFieldDataTypeSameValidator extends AbstractValidator {

    public void validate() {

        // Loaded with no arguments so the {0} placeholder survives and is filled with each field
        // name through MessageFormat below.
        String errorMsg = ResManager.loadKDString("{0}：仅支持数据类型为【金额】、【数值】、【百分比】互相转换。", "AdjFetchConfigFieldDataTypeSameValidator_0", "swc-hcdm-opplugin",
                new Object[0]);

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject adjFetchConfigDynamicObject = dataEntity.getDataEntity();
            // The fetch source's id serves as the entity type key for the metadata lookup.
            String fetchSource = adjFetchConfigDynamicObject.getDynamicObject("fetchsource").getString("id");
            DynamicObjectCollection  fetchFieldEntry  = adjFetchConfigDynamicObject.getDynamicObjectCollection("fetchfieldentry");
            Set<String> errorMessages = new HashSet<>(16);

            for(DynamicObject dynamicObject : fetchFieldEntry){
                String fetchField = dynamicObject.getString("fetchfield");
                String fetchFieldName = dynamicObject.getString("fetchfieldname");
                MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(fetchSource);
                Map<String, Map<String, String>> propertyMap =
                        AdjConfirmFetchData.getPropertyClassMap(mainEntity.getAllEntities());
                Map<String, String> propertyClassMap = propertyMap.get("codeMap");
                // The codeMap is keyed by the fetch field's code and gives that property's type
                // code.
                String fieldType = propertyClassMap.get(fetchField);
                String fetchFieldDataType = dynamicObject.getString("fetchfielddatatype");
                // ID-typed properties are compared as LONG, so a row data type of LONG passes for
                // them.
                if (HRStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
                    fieldType = AdjVarCfgDataTypeEnum.LONG.getDataType();
                }
                // Numeric family: a metadata type of amount accepts a row type of percent or
                // numeric, but a row type of LONG is rejected.
                if (HRStringUtils.equals(fieldType, AdjVarCfgDataTypeEnum.AMOUNT.getDataType())
                        || HRStringUtils.equals(fieldType, AdjVarCfgDataTypeEnum.PERCENT.getDataType())
                        ||HRStringUtils.equals(fieldType, AdjVarCfgDataTypeEnum.NUMBERIC.getDataType())) {
                   if(!(HRStringUtils.equals(fetchFieldDataType,AdjVarCfgDataTypeEnum.AMOUNT.getDataType()) ||
                            HRStringUtils.equals(fetchFieldDataType,AdjVarCfgDataTypeEnum.PERCENT.getDataType()) ||
                            HRStringUtils.equals(fetchFieldDataType,AdjVarCfgDataTypeEnum.NUMBERIC.getDataType())) ){
                       errorMessages.add(MessageFormat.format(errorMsg,fetchFieldName));
                   }
                }else if(!HRStringUtils.equals(fieldType, fetchFieldDataType)){
                    errorMessages.add(MessageFormat.format(errorMsg, fetchFieldName));
                }
            }
            // Messages are deduplicated by field name and joined with line separators into one
            // error.
            if(errorMessages.size() > 0){
                addErrorMessage(dataEntity, String.join(System.lineSeparator(), errorMessages));
            }
        }
    }
}
