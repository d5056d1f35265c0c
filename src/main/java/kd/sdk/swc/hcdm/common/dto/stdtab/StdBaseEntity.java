/*
 * Mutable header holding a currency id and a frequency id; SalaryStandardEntryData creates it
 * empty, so both stay 0 until they are set.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * The header of a salary standard.
 */
public class StdBaseEntity {

    private long currencyId;

    private long frequencyId;

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getFrequencyId() {
        return frequencyId;
    }

    public void setFrequencyId(long frequencyId) {
        this.frequencyId = frequencyId;
    }
}
