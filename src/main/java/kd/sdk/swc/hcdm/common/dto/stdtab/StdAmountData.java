package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.math.BigDecimal;

/**
 * One value of a salary standard: the minimum, middle or maximum amount of an item in a grade.
 */
public class StdAmountData {

    private final long itemId;

    private final int gradeIndex;

    private final String valueType;

    private final BigDecimal value;

    public StdAmountData(long itemId, int gradeIndex, String valueType, BigDecimal value) {
        this.itemId = itemId;
        this.gradeIndex = gradeIndex;
        this.valueType = valueType;
        this.value = value;
    }

    public long getItemId() {
        return itemId;
    }

    public int getGradeIndex() {
        return gradeIndex;
    }

    public String getValueType() {
        return valueType;
    }

    public BigDecimal getValue() {
        return value;
    }
}
