/*
 * Field type codes for fetch conditions; TYPE_ID marks fields compared by id.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 取数字段类型：主键类字段（主键、基础资料）
 */
public enum FetchDataCondFieldTypeEnum {

    TYPE_ID("id");

    private final String code;

    FetchDataCondFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
