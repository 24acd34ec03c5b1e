package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MRPUtilTest {

    @Test
    void convertFollowsTheRuntimeTypeOfTheDefault() {
        assertEquals(7L, MRPUtil.convert(null, 7L));
        assertEquals(7L, MRPUtil.convert("null", 7L));
        assertEquals(9100101L, MRPUtil.convert(new BigDecimal("9100101"), 0L));
        assertEquals(9100101L, MRPUtil.convert("9100101", 0L));
        assertEquals(1748822400000L, MRPUtil.convert(new Date(1748822400000L), 0L));
        assertEquals(0L, MRPUtil.convert("PTE-SO-1", 0L));
        // RequirementDataTable stores Integer 0 in ISDEPENDENT and reads it back as a Boolean.
        assertEquals(Boolean.FALSE, MRPUtil.convert(0, Boolean.TRUE));
        assertEquals(Boolean.TRUE, MRPUtil.convert(1, Boolean.FALSE));
        assertEquals(Boolean.TRUE, MRPUtil.convert("true", Boolean.FALSE));
        assertEquals(new BigDecimal("2.50"), MRPUtil.convert("2.50", BigDecimal.ZERO));
        assertEquals("9100101", MRPUtil.convert(9100101L, ""));
        Date date = new Date();
        assertSame(date, MRPUtil.convert(date, new Object()));
    }

    @Test
    void normalizeKeepsTheDayAndAddDaysCountsCalendarDays() throws Exception {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            assertEquals("2025-03-30 00:00:00.000", f.format(MRPUtil.normalize(f.parse("2025-03-30 15:45:12.345"))));
            // Clocks go forward on 2025-03-30 in this zone; two days later is still midnight.
            assertEquals("2025-03-31 00:00:00.000", f.format(MRPUtil.addDays(f.parse("2025-03-29 00:00:00.000"), 2)));
            assertEquals("2025-02-26 00:00:00.000", f.format(MRPUtil.addDays(f.parse("2025-03-01 00:00:00.000"), -3)));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
