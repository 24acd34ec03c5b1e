/*
 * The data models of a run in one place: the requirement, supply and BOM models registered in the
 * same CalEnv (null when a model is not registered). sortByPriority orders supply rows for a
 * demand: higher supply priority (__PRIORITY_LEVEL__, taken from the plan's supply priorities when
 * the row was loaded; none counts lowest) first, then earlier DATE, then row order. The constructor
 * registers the instance in the CalEnv.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class ResDataModelCollection {

    private final CalEnv env;

    public ResDataModelCollection(CalEnv env) {
        this.env = env;
        env.addService(ResDataModelCollection.class, this);
    }

    public RequireDataModel getRequire() {
        return env.getService(RequireDataModel.class);
    }

    public SupplyDataModel getSupply() {
        return env.getService(SupplyDataModel.class);
    }

    public BomDataModel getBom() {
        return env.getService(BomDataModel.class);
    }

    /**
     * A new list holding the given supply rows in priority order; the demand org and require type
     * do not change the order, since the plan's supply priorities hold for every org.
     */
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
            String requiretypeId) {
        List<Integer> sorted = new ArrayList<>(rows);
        String priorityCol = DefaultField.SupplyField.__PRIORITY_LEVEL__.getName();
        String dateCol = DefaultField.SupplyField.DATE.getName();
        sorted.sort((r1, r2) -> {
            int p1 = MRPUtil.convert(table.getValue(priorityCol, r1), Integer.MIN_VALUE);
            int p2 = MRPUtil.convert(table.getValue(priorityCol, r2), Integer.MIN_VALUE);
            if (p1 != p2) {
                return Integer.compare(p2, p1);
            }
            long d1 = MRPUtil.convert(table.getValue(dateCol, r1), Long.MAX_VALUE);
            long d2 = MRPUtil.convert(table.getValue(dateCol, r2), Long.MAX_VALUE);
            if (d1 != d2) {
                return Long.compare(d1, d2);
            }
            return Integer.compare(r1, r2);
        });
        return sorted;
    }
}
