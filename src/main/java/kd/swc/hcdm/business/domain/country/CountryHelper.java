package kd.swc.hcdm.business.domain.country;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Country/region fields of the application's entities.
 */
public final class CountryHelper {

    private static final String COUNTRY = "country";

    private CountryHelper() {
    }

    /** The display names of the entity's country/region fields that are empty; empty when all are filled. */
    public static StringJoiner validate(DynamicObject entity) {
        StringJoiner missing = new StringJoiner("、");
        IDataEntityProperty country = entity.getDataEntityType().getProperties().get(COUNTRY);
        if (country != null && entity.getLong(COUNTRY + ".id") == 0L) {
            missing.add(country.getDisplayName().getLocaleValue());
        }
        return missing;
    }
}
