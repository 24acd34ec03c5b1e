/*
 * Checks how dates map to day, week and month sequence numbers counted from a base date, and which
 * date starts a given period.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ASSDatePeriodCalculatorTest {

    private static Date date(String text) throws Exception {
        // Parses in the JVM default zone, so the daylight-saving test's change of zone also
        // applies to these dates.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    @Test
    void dayWeekAndMonthBuckets() throws Exception {
        Date base = date("2025-01-15 10:30");
        // Any time on the base date's own day is day 1, even a later hour than the base time.
        assertEquals(1, ASSDatePeriodCalculator.calcDaySeq(base, date("2025-01-15 23:00")));
        assertEquals(3, ASSDatePeriodCalculator.calcDaySeq(base, date("2025-01-17 01:00")));
        // A date before the base still gives 1, never zero or a negative number.
        assertEquals(1, ASSDatePeriodCalculator.calcDaySeq(base, date("2025-01-01 00:00")));
        // The plain count would be day 717, since the span is 716 days, but the result is held at
        // 365.
        assertEquals(365, ASSDatePeriodCalculator.calcDaySeq(base, date("2027-01-01 00:00")));
        // Weeks start on the Monday of the base date's week (2025-01-13).
        assertEquals(1, ASSDatePeriodCalculator.calcWeekSeq(base, date("2025-01-19 00:00")));
        // 2025-01-22 falls in the week starting Monday 2025-01-20, the second week after
        // 2025-01-13.
        assertEquals(2, ASSDatePeriodCalculator.calcWeekSeq(base, date("2025-01-22 00:00")));
        // The base date's month, January, counts as 1, so any day in February is 2.
        assertEquals(2, ASSDatePeriodCalculator.calcMonthSeq(base, date("2025-02-28 00:00")));
        // Week period 2 starts on the second Monday, at midnight rather than at the base time of
        // 10:30.
        assertEquals(date("2025-01-20 00:00"), ASSDatePeriodCalculator.getPeriodDate(base, ASSDatePeriodCalculator.PERIOD_WEEK, 2));
        // Month period 3 starts on the first day of the second month after January.
        assertEquals(date("2025-03-01 00:00"), ASSDatePeriodCalculator.getPeriodDate(base, ASSDatePeriodCalculator.PERIOD_MONTH, 3));
    }

    @Test
    void aDaylightSavingChangeCostsNoDay() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally so that later
        // tests keep it.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Clocks go forward on 2025-03-30 in this zone, so the span is one hour short of 48 h.
            assertEquals(3, ASSDatePeriodCalculator.calcDaySeq(date("2025-03-29 12:00"), date("2025-03-31 12:00")));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
