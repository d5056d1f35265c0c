/*
 * Wraps an int display level per tip kind; getLevel gives the number to compare.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪匹配提示的显示级别，级别越高越先显示
 */
public enum PersonAdjMsgShowPriority {
    BIZ_TIPS(1);

    private final int level;

    PersonAdjMsgShowPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
