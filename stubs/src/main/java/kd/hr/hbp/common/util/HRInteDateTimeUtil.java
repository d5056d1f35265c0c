/*
 * Stand-in for a base module's field date formatter, written from its callers in this project:
 * every date field shows as yyyy-MM-dd.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRInteDateTimeUtil {

    public static String formatDate(String entity, String field, Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}
