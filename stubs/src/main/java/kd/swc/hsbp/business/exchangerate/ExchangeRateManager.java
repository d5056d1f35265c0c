/*
 * Stand-in for a base module's exchange rate service, written from its callers in this project: the
 * rate of a currency pair in an exchange-rate table is the stored bd_exrate row of that table and
 * pair with the latest effective date not after the asked date; no such row means no rate.
 */
package kd.swc.hsbp.business.exchangerate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateManager {

    public ExchangeRateInfo getExRate(ExchangeRateKey key) {
        Date date = new Date(key.getDateMillis());
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate").queryOriginalArray("excval,effdate",
            new QFilter[] {new QFilter("exctable", "=", key.getExRateTableId()),
                new QFilter("orgcur", "=", key.getSrcCurrencyId()), new QFilter("cur", "=", key.getTargetCurrencyId())});
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            Date effDate = rate.getDate("effdate");
            if (effDate != null && !effDate.after(date)
                && (latest == null || effDate.after(latest.getDate("effdate")))) {
                latest = rate;
            }
        }
        return latest == null ? null : new ExchangeRateInfo(latest.getBigDecimal("excval"));
    }
}
