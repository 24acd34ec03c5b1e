/*
 * Checks that compressing period data drops the periods whose values are all zero, and that
 * reading back restores the stored periods. Reading a range fills each missing sequence in the
 * range with a zero period.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils.PeriodData;

class ASSSparseCompactJsonUtilsTest {

    private static PeriodData period(int seq, String date, String endDate, int demand, int supply) {
        PeriodData data = new PeriodData();
        data.setSeq(seq);
        data.setDate(date);
        data.setEndDate(endDate);
        data.setDemand(BigDecimal.valueOf(demand));
        data.setSupply(BigDecimal.valueOf(supply));
        // Shortage is supply minus demand, so period 1 holds 40 - 100 = -60.
        data.setShortage(BigDecimal.valueOf(supply - demand));
        return data;
    }

    @Test
    void zeroPeriodsAreDroppedAndRefilledOnRead() {
        String text = ASSSparseCompactJsonUtils.compress(Arrays.asList(
                period(1, "2025-01-13", "2025-01-19", 100, 40),
                period(2, "2025-01-20", "2025-01-26", 0, 0),
                period(3, "2025-01-27", "2025-02-02", 0, 25)), true);

        Map<Integer, PeriodData> stored = ASSSparseCompactJsonUtils.decompress(text, true);
        // Period 2 has zero demand and supply and is not stored; period 3 is kept because its
        // supply is 25.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(stored.keySet().toArray()));
        PeriodData first = stored.get(1);
        assertEquals("2025-01-19", first.getEndDate());
        // compareTo ignores scale, which the round trip through text need not keep.
        assertEquals(0, new BigDecimal("-60").compareTo(first.getShortage()));

        // The bounds 2 and 4 are both included: 2 and 4 come back as zero periods, and only 3
        // comes from the stored data.
        Map<Integer, PeriodData> range = ASSSparseCompactJsonUtils.getDataRange(text, true, 2, 4);
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(range.keySet().toArray()));
        assertEquals(BigDecimal.ZERO, range.get(2).getDemand());
        assertEquals(0, new BigDecimal("25").compareTo(range.get(3).getSupply()));
    }
}
