package kd.swc.hcdm.common.constants;

/**
 * 定调薪模板（Offer、入职、转正、调动）常量
 */
public interface DecAdjTempConstants {
}
