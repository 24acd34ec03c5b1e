/*
 * Stand-in for the platform's business data service: loads whole objects (header with entries)
 * from the in-memory store (EntityStore) as copies. The "FromCache" variants load the same way;
 * a field list does not narrow the loaded object.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The object with the primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.read(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return EntityStore.read(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.read(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return EntityStore.read(entity, pk);
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> list = EntityStore.readMatching(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    /** The objects matching the filters by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.readMatching(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The stored objects of the type with these primary keys (missing ones are left out). */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = EntityStore.read(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.readMatching(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MainEntityType.get(entity));
    }
}
