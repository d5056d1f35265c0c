/*
 * Record constants: a default reason id and the record's match type codes.
 */
package kd.swc.hcdm.common.constants;

/**
 * 定调薪记录常量
 */
public interface DecAdjRecordConstants {

    /** 默认调薪原因：薪资数据准备 */
    Long RSN_1070_S = 1070L;

    /**
     * 定调薪匹配方式，定调薪记录 matchtype 的取值
     */
    interface MatchType {
        /**
         * These codes differ from the apply bill's, which uses "2" and "3" for the same kinds.
         */
        String PERSON_PROP = "3";
        String STD_DATA_VALUE = "4";
    }
}
