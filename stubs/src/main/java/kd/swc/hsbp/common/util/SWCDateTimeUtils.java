/*
 * Stand-in for a base module's date helper, written from its callers in this project: comparisons
 * are by day and answer false when a date is null.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class SWCDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && DateUtils.truncatedCompareTo(a, b, Calendar.DATE) < 0;
    }

    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && DateUtils.truncatedCompareTo(a, b, Calendar.DATE) > 0;
    }

    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && DateUtils.truncatedCompareTo(a, b, Calendar.DATE) == 0;
    }

    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        if (start1 == null || end1 == null || start2 == null || end2 == null) {
            return false;
        }
        return !dayAfter(start1, end2) && !dayAfter(start2, end1);
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static Date parseDate(String str) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN).parse(str);
    }

    public static Date getMaxBsled() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    public static Date addDay(Date date, long days) {
        return DateUtils.addDays(date, (int) days);
    }
}
