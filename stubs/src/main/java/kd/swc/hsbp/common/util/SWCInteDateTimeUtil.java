/*
 * Stand-in for a base module's field date formatter, written from its callers in this project:
 * every date field shows as yyyy-MM-dd.
 */
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCInteDateTimeUtil {

    public static String formatDate(String entity, String field, Date date) {
        return SWCDateTimeUtils.formatDate(date);
    }
}
