package kd.sdk.swc.hcdm.common.dto.decadj.calc;

/**
 * Whether each value of a salary line was calculated; false means it must be calculated again.
 */
public class DecAdjCalcCheckResult {

    private final boolean overStandardTypePass;

    private final boolean salaryPercentPass;

    private final boolean salarySeepratePass;

    public DecAdjCalcCheckResult(boolean overStandardTypePass, boolean salaryPercentPass, boolean salarySeepratePass) {
        this.overStandardTypePass = overStandardTypePass;
        this.salaryPercentPass = salaryPercentPass;
        this.salarySeepratePass = salarySeepratePass;
    }

    public boolean isOverStandardTypePass() {
        return overStandardTypePass;
    }

    public boolean isSalaryPercentPass() {
        return salaryPercentPass;
    }

    public boolean isSalarySeepratePass() {
        return salarySeepratePass;
    }
}
