/*
 * Carries one salary line into HcdmCommonSpiServiceImpl.checkIsCalculate: the line's key, its
 * standard table and grade/rank range, its bounds and amount, and the over-standard type and two
 * rates stored for it, which the check computes again and compares with what was stored.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.calc;

import java.math.BigDecimal;

/**
 * One salary line to check: its standard range, amount and the values calculated from them.
 */
public class DecAdjCalcCheckParam {

    /**
     * Key of this line's result; a later line with the same unionId replaces the earlier line's
     * result.
     */
    private String unionId;

    /**
     * Null or 0 marks a line off a standard, and that line passes every check.
     */
    private Long stdTableId;

    private long stdItemId;

    /**
     * An empty range also makes the line pass without being checked.
     */
    private String gradeRankRange;

    private String matchType;

    private String excessControl;

    /**
     * Stored OverStandardEnum code; an empty string is compared as null, which is what the check
     * expects when neither bound is set.
     */
    private String overStandardType;

    /**
     * Compared with PersonAdjHelper.salaryPercent(amount, middle) after rounding to
     * PersonAdjHelper.RATE_SCALE half-up; null counts as zero.
     */
    private BigDecimal salaryPercent;

    /**
     * Compared with PersonAdjHelper.salarySeeprate(amount, min, max) in the same way.
     */
    private BigDecimal salarySeeprate;

    /**
     * Null means no lower bound, so the amount can never be below the limit.
     */
    private BigDecimal minAmount;

    private BigDecimal middleAmount;

    /**
     * Null means no upper bound; with min 100, max 200 and amount 250 the expected type is "2".
     */
    private BigDecimal maxAmount;

    /**
     * Null makes the line pass without being checked.
     */
    private BigDecimal amount;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public void setStdItemId(long stdItemId) {
        this.stdItemId = stdItemId;
    }

    public String getGradeRankRange() {
        return gradeRankRange;
    }

    public void setGradeRankRange(String gradeRankRange) {
        this.gradeRankRange = gradeRankRange;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    public String getOverStandardType() {
        return overStandardType;
    }

    public void setOverStandardType(String overStandardType) {
        this.overStandardType = overStandardType;
    }

    public BigDecimal getSalaryPercent() {
        return salaryPercent;
    }

    public void setSalaryPercent(BigDecimal salaryPercent) {
        this.salaryPercent = salaryPercent;
    }

    public BigDecimal getSalarySeeprate() {
        return salarySeeprate;
    }

    public void setSalarySeeprate(BigDecimal salarySeeprate) {
        this.salarySeeprate = salarySeeprate;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }

    public BigDecimal getMiddleAmount() {
        return middleAmount;
    }

    public void setMiddleAmount(BigDecimal middleAmount) {
        this.middleAmount = middleAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(BigDecimal maxAmount) {
        this.maxAmount = maxAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
