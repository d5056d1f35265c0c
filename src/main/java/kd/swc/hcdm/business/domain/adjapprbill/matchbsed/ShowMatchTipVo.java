/*
 * Carries the salary item name into the grade and rank tip of ShowMatchTipHelper.
 */
package kd.swc.hcdm.business.domain.adjapprbill.matchbsed;

/**
 * 匹配提示信息
 */
public class ShowMatchTipVo {

    private String itemName;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
