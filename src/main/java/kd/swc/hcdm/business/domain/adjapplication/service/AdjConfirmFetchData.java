/*
 * Builds a catalogue of field types for a fetch source. For the main entity and each entry entity,
 * it maps field codes to data type codes, and entry fields get the entry's key as a prefix.
 * getDataType picks the type code for each property. The catalogue is returned under the key
 * "codeMap".
 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;
import kd.swc.hcdm.common.enums.AdjVarCfgDataTypeEnum;

/**
 * 定调薪确认取数：取数来源实体的字段信息
 */
public class AdjConfirmFetchData {

    /**
     * 取数来源实体各字段的数据类型
     *
     * @param allEntities 取数来源实体及其分录，key 为实体编码或分录标识
     * @return key "codeMap"：字段编码（分录字段为“分录标识.字段”）到数据类型
     */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> allEntities) {
        Map<String, String> codeMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entity : allEntities.entrySet()) {
            // Main-entity fields have no prefix, for example "number". A field of the entry keyed
            // "entry" becomes "entry.number". Every entity also gets an id key typed as an id.
            String prefix = entity.getValue() instanceof MainEntityType ? "" : entity.getKey() + ".";
            codeMap.put(prefix + "id", FetchDataCondFieldTypeEnum.TYPE_ID.getCode());
            for (IDataEntityProperty property : entity.getValue().getProperties()) {
                // Entry collections and multi-select basedata fields are left out.
                if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                    continue;
                }
                // If two entities produce the same code, the one iterated later wins.
                codeMap.put(prefix + property.getName(), getDataType(property));
            }
        }
        Map<String, Map<String, String>> propertyMap = new HashMap<>(4);
        propertyMap.put("codeMap", codeMap);
        return propertyMap;
    }

    private static String getDataType(IDataEntityProperty property) {
        // Basedata references get the same id type as id fields.
        if (property instanceof BasedataProp) {
            return FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
        }
        // Other properties are cast to DynamicProperty and typed by getType. Any type not listed
        // falls back to text. A property that is not a DynamicProperty throws ClassCastException.
        switch (((DynamicProperty) property).getType()) {
            case "long":
                return AdjVarCfgDataTypeEnum.LONG.getDataType();
            case "integer":
                return AdjVarCfgDataTypeEnum.INTEGER.getDataType();
            case "decimal":
                return AdjVarCfgDataTypeEnum.NUMBERIC.getDataType();
            case "date":
                return AdjVarCfgDataTypeEnum.DATE.getDataType();
            case "boolean":
                return AdjVarCfgDataTypeEnum.BOOLEAN.getDataType();
            default:
                return AdjVarCfgDataTypeEnum.TEXT.getDataType();
        }
    }
}
