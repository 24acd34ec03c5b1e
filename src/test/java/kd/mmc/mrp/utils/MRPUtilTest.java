/*
 * Checks that normalize truncates a date to midnight of the same day and that addDays moves by
 * calendar days, both in a zone that changes to daylight saving time.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MRPUtilTest {

    @Test
    void normalizeKeepsTheDayAndAddDaysCountsCalendarDays() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // Switches the JVM-wide default zone to one with a clock change on 2025-03-30; finally
        // restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            assertEquals("2025-03-30 00:00:00.000", f.format(MRPUtil.normalize(f.parse("2025-03-30 15:45:12.345"))));
            // Clocks go forward on 2025-03-30 in this zone; two days later is still midnight.
            assertEquals("2025-03-31 00:00:00.000", f.format(MRPUtil.addDays(f.parse("2025-03-29 00:00:00.000"), 2)));
            // A negative count goes back across the month end: 2025 is not a leap year, so three
            // days before March 1 is February 26.
            assertEquals("2025-02-26 00:00:00.000", f.format(MRPUtil.addDays(f.parse("2025-03-01 00:00:00.000"), -3)));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
