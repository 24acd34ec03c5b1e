/*
 * Stand-in for the platform's save service: upserts objects into the in-memory store
 * (EntityStore), giving missing ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
    }
}
