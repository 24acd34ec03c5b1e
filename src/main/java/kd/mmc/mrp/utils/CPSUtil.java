/*
 * Quantity helpers of the kit-coverage (CPS) calculation.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;

public class CPSUtil {

    private CPSUtil() {
    }

    /**
     * The smaller value; when one is null the other is returned (null when both are).
     */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }
}
