/*
 * Date helpers: a day-level text form of a date (used in generated bill numbers) and the earlier
 * of two dates where either may be missing.
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * The date as yyyy-MM-dd; null gives null.
     */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The earlier of the two dates; when one is null the other is returned (null when both are).
     */
    public static Date getMinDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? a : b;
    }
}
