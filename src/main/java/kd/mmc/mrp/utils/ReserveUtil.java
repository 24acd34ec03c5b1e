/*
 * Column layout of the reservation rows handed to SupplymentDataTable.initReserveMapping: the
 * position of each named value in a row's Object[].
 */
package kd.mmc.mrp.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReserveUtil {

    private static final String[] RESERVE_COLS = {"bill_obj", "bill_id", "billentry_id", "bal_entryid", "base_qty",
        "isweak"};

    private ReserveUtil() {
    }

    /**
     * A new map from column name to position, in the order of RESERVE_COLS. The producer of the
     * rows is not in the module; only the names the consumer reads are laid out.
     */
    public static Map<String, Integer> getReserveColIndex() {
        Map<String, Integer> index = new LinkedHashMap<>(RESERVE_COLS.length);
        for (int i = 0; i < RESERVE_COLS.length; i++) {
            index.put(RESERVE_COLS[i], i);
        }
        return index;
    }
}
