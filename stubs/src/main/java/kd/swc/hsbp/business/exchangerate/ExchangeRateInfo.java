/*
 * Stand-in for a base module's exchange rate, written from its callers in this project: callers
 * test it for null and read the rate.
 */
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {

    private final BigDecimal exRate;

    public ExchangeRateInfo(BigDecimal exRate) {
        this.exRate = exRate;
    }

    public BigDecimal getExRate() {
        return exRate;
    }
}
