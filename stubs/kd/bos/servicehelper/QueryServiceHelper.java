/*
 * Stand-in for the platform's query service: flat queries on the in-memory store (EntityStore).
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.toCollection(EntityStore.query(entity, fields, filters, null, 0));
    }

    /** The first result row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.toCollection(EntityStore.query(entity, fields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return EntityStore.query(entity, "id", filters, null, 1).iterator().hasNext();
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.exists(entity, pk);
    }
}
