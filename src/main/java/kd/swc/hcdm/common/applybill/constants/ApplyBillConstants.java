package kd.swc.hcdm.common.applybill.constants;

/**
 * 定调薪申请单常量
 */
public interface ApplyBillConstants {

    /**
     * 定调薪明细匹配方式（分录字段 matchtype 的取值）
     */
    interface MatchType {
        /** 按职等职级匹配 */
        String GRADE_RANK = "1";
        /** 按人员属性匹配 */
        String PERSON_PROP = "2";
        /** 按标准数据取值 */
        String STD_DATA_VALUE = "3";
    }
}
