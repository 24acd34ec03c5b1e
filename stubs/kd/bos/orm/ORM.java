/*
 * Stand-in for the platform's ORM entry point: queries, new objects, ids and writes on the
 * process-wide in-memory store (EntityStore). Every instance works on the same store.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.toCollection(EntityStore.query(entity, fields, filters, null, 0));
    }

    /** The first result row, or null. */
    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.toCollection(EntityStore.query(entity, fields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters, null, 0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, 0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entity, fields, filters, orderBy, top);
    }

    public boolean exists(String entity, Object pk) {
        return EntityStore.exists(entity, pk);
    }

    /** A new object of an entity, or a new entry row for a path "entity.entry[.sub]". */
    public DynamicObject newDynamicObject(String entityOrEntryPath) {
        return new DynamicObject(MainEntityType.get(entityOrEntryPath));
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    /** Stores the object, giving it (and its entry rows) an id where missing. */
    public void insert(DynamicObject obj) {
        EntityStore.save(obj);
    }

    public void save(DynamicObject obj) {
        EntityStore.save(obj);
    }

    /** Replaces the stored header and entries. */
    public void update(DynamicObject obj) {
        EntityStore.save(obj);
    }

    public void delete(DynamicObject obj) {
        EntityStore.remove(obj.getDataEntityType().getName(), obj.getPkValue());
    }

    /** Deletes matching records, or for "entity.entry" the entry rows of the matching records. */
    public void delete(String entityPath, QFilter[] filters) {
        EntityStore.delete(entityPath, filters);
    }

    /** A text rendering of the query, for logging. */
    public SqlTreeNode getQuerySql(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(entity);
        String where = "";
        if (filters != null) {
            for (QFilter qf : filters) {
                if (qf != null) {
                    where += (where.isEmpty() ? "" : " AND ") + "(" + qf + ")";
                }
            }
        }
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(start).append(',').append(limit);
        }
        return new SqlTreeNode(new SqlRequest(sql.toString(), "memory", null), null);
    }
}
