/*
 * Stand-in for a base module's exchange rate lookup key, written from its callers in this project.
 */
package kd.swc.hsbp.business.exchangerate;

public class ExchangeRateKey {

    private final long srcCurrencyId;

    private final long targetCurrencyId;

    private final long dateMillis;

    private final long exRateTableId;

    public ExchangeRateKey(long srcCurrencyId, long targetCurrencyId, long dateMillis, long exRateTableId) {
        this.srcCurrencyId = srcCurrencyId;
        this.targetCurrencyId = targetCurrencyId;
        this.dateMillis = dateMillis;
        this.exRateTableId = exRateTableId;
    }

    public long getSrcCurrencyId() {
        return srcCurrencyId;
    }

    public long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public long getExRateTableId() {
        return exRateTableId;
    }
}
