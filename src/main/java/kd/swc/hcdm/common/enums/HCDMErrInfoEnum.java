/*
 * Each constant pairs a default message template with its resource key in swc-hcdm-business.
 */
package kd.swc.hcdm.common.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * Message templates of the salary adjustment application; {n} are filled by getMsg.
 */
public enum HCDMErrInfoEnum {

    COMMON_MUST_INPUT_VALUE("请填写“{0}”。", "HCDMErrInfoEnum_0"),
    CANDIDATE_SET_SALARY_APPL_NOT_EXISTS("候选人{0}（{1}）在活动{2}中的定薪申请单不存在。", "HCDMErrInfoEnum_1"),
    CANDIDATE_SET_SALARY_APPL_DEL_TIPS("候选人{0}（{1}）的定薪申请单{2}不是暂存状态，无法删除。", "HCDMErrInfoEnum_2"),
    ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE("{0}（{1}）存在未完成的候选人定薪审批单：{2}。", "HCDMErrInfoEnum_3");

    private final String text;

    private final String key;

    HCDMErrInfoEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    /**
     * Localizes the template first, then fills it with MessageFormat. A placeholder with no
     * argument stays as written, and a plain apostrophe in a template would need doubling.
     */
    public String getMsg(Object... args) {
        return MessageFormat.format(ResManager.loadKDString(text, key, "swc-hcdm-business"), args);
    }
}
