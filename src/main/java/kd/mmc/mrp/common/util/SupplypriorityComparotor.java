/*
 * Orders supply-priority rows of a plan (scentryentity) by their supplypriority value, smallest
 * first; rows without a value go last.
 */
package kd.mmc.mrp.common.util;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

public class SupplypriorityComparotor implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        // The direction is not given by the module: a smaller number is taken as a higher priority.
        BigDecimal p1 = o1.getBigDecimal("supplypriority");
        BigDecimal p2 = o2.getBigDecimal("supplypriority");
        if (p1 == null || p2 == null) {
            return p1 == null ? (p2 == null ? 0 : 1) : -1;
        }
        return p1.compareTo(p2);
    }
}
