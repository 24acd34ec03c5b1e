/*
 * Stand-in for the platform's builder of a full select list: every known field of an entity,
 * entry fields as "entry.field" (sub-entry fields as "entry.sub.field").
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class SelectFieldBuilder {

    private final String entity;
    private final Map<String, IDataEntityType> typeCache;

    public SelectFieldBuilder(String entity, Map<String, IDataEntityType> typeCache) {
        this.entity = entity;
        this.typeCache = typeCache;
    }

    public String buildSelectFields(boolean withEntries) {
        MainEntityType type = MainEntityType.get(entity);
        typeCache.put(entity, type);
        List<String> fields = new ArrayList<>();
        addFields(type, "", withEntries, fields);
        return String.join(",", fields);
    }

    private static void addFields(MainEntityType type, String prefix, boolean withEntries, List<String> fields) {
        for (String field : type.getFieldNames()) {
            fields.add(prefix + field);
        }
        if (withEntries) {
            for (String entry : type.getEntryNames()) {
                addFields(type.getEntryType(entry), prefix + entry + ".", true, fields);
            }
        }
    }
}
