/*
 * Extra dimension values of a row for looking up material plan info at an inventory level.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

public class InvPlanUtil {

    private InvPlanUtil() {
    }

    /**
     * The rule is not in the module: from level 1 on, the row's warehouse (key "warehouse") is the
     * one extra dimension, when the row has one.
     */
    public static Map<String, Object> getExtendValMap(CalEnv env, RowData row, int level) {
        Map<String, Object> vals = new HashMap<>(2);
        Object warehouse = row.getValue(SupplyField.WAREHOUSE.getName());
        if (level >= 1 && warehouse != null) {
            vals.put("warehouse", warehouse);
        }
        return vals;
    }
}
