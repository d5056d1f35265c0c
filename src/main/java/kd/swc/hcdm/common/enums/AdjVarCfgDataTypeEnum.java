/*
 * Data type strings of adjustment variable configuration.
 */
package kd.swc.hcdm.common.enums;

/**
 * 定调薪变量配置数据类型
 */
public enum AdjVarCfgDataTypeEnum {

    TEXT("text"),
    INTEGER("integer"),
    LONG("long"),
    AMOUNT("amount"),
    PERCENT("percent"),
    /**
     * The constant is spelled NUMBERIC, but its stored string is "numeric".
     */
    NUMBERIC("numeric"),
    DATE("date"),
    BOOLEAN("boolean");

    private final String dataType;

    AdjVarCfgDataTypeEnum(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
