/*
 * Stand-in for the platform's metadata service: the entity type of an entity name.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return MainEntityType.get(entity);
    }
}
