package kd.swc.hcdm.common.enums;

/**
 * 调薪档案证件核验场景
 */
public enum AdjFileCertSceneEnum {

    /** 定调薪申请单保存 */
    HCDM_APPLYBILL_SAVE_VALIDATE
}
