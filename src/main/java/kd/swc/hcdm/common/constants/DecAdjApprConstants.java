package kd.swc.hcdm.common.constants;

/**
 * 定调薪审批常量
 */
public interface DecAdjApprConstants {

    /** 定调薪明细的汇率 */
    String KEY_EXRATEVALUE = "exratevalue";
}
