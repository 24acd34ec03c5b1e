/*
 * The priority-level detail of one priority type. It records the type and, in order, the columns
 * the detail is looked up by (per factor slot N: fcombounitN/fstartdateN/fenddateN for a date
 * factor, fpriorityN for an entity factor, fmaterialN/fstartnumberN/fendnumberN for a number
 * factor). The entity holding the detail rows is not part of this module.
 */
package kd.mmc.mrp.model.table;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.mmc.mrp.framework.CalEnv;

public class DynamicPriorityLevelDataTable {

    private final CalEnv env;

    private final String priorityTypeId;

    private final Set<String> indexCols = new LinkedHashSet<>();

    public DynamicPriorityLevelDataTable(CalEnv env, String priorityTypeId) {
        this.env = env;
        this.priorityTypeId = priorityTypeId;
    }

    /**
     * Adds a lookup column; a column added twice is kept once.
     */
    public void addIndexCol(String col) {
        indexCols.add(col);
    }
}
