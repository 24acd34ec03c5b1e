/*
 * Stand-in for the platform's reader that turns flat query rows back into objects: rows are
 * grouped into header objects by "id" and into entry rows by "<entry>.id" (sub-entries by
 * "<entry>.<sub>.id"). Columns that are not fields of the header or of an entry are ignored.
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.ORMOptimization;

public class DynamicObjectParser {

    private final DataSet dataSet;
    private final String entity;
    private final Map<String, IDataEntityType> typeCache;

    public DynamicObjectParser(DataSet dataSet, String entity, Map typeCache, ORMOptimization optimization, ORMHint hint) {
        this(dataSet, entity, typeCache, optimization);
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectParser(DataSet dataSet, String entity, Map typeCache, ORMOptimization optimization) {
        this.dataSet = dataSet;
        this.entity = entity;
        this.typeCache = typeCache;
    }

    /** The header objects of the rows, at most top of them when top > 0. */
    public DynamicObjectCollection parse(int top) {
        MainEntityType type = MainEntityType.get(entity);
        typeCache.put(entity, type);
        String[] names = dataSet.getRowMeta().getFieldNames();
        // for each column: the entry path it belongs to ("" for the header) and its field name
        String[] entryOf = new String[names.length];
        String[] fieldOf = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] segments = names[i].split("\\.");
            MainEntityType t = type;
            String prefix = "";
            int s = 0;
            while (s < segments.length - 1 && t.isEntry(segments[s])) {
                prefix = prefix.isEmpty() ? segments[s] : prefix + "." + segments[s];
                t = t.getEntryType(segments[s]);
                s++;
            }
            entryOf[i] = s == segments.length - 1 ? prefix : null;
            fieldOf[i] = segments[segments.length - 1];
        }

        Map<Object, DynamicObject> headers = new LinkedHashMap<>();
        Map<String, DynamicObject> entryRows = new HashMap<>();
        for (Row row : dataSet) {
            Map<String, Object> columns = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                if (entryOf[i] != null) {
                    columns.put(entryOf[i].isEmpty() ? fieldOf[i] : entryOf[i] + "." + fieldOf[i], row.get(i));
                }
            }
            Object headerKey = EntityStore.key(columns.get("id"));
            DynamicObject header = headers.get(headerKey);
            if (header == null) {
                if (top > 0 && headers.size() >= top) {
                    break;
                }
                header = new DynamicObject(type);
                headers.put(headerKey, header);
                fill(header, "", names, entryOf, fieldOf, row);
            }
            addEntryRows(header, type, "", headerKey.toString(), names, entryOf, fieldOf, row, columns, entryRows);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        result.addAll(new ArrayList<>(headers.values()));
        return result;
    }

    /** Creates (once per id) the rows of each entry under the given parent, recursively. */
    private void addEntryRows(DynamicObject parent, MainEntityType parentType, String parentPath, String parentKey,
            String[] names, String[] entryOf, String[] fieldOf, Row row, Map<String, Object> columns,
            Map<String, DynamicObject> entryRows) {
        List<String> entries = parentType.getEntryNames();
        for (String entry : entries) {
            String path = parentPath.isEmpty() ? entry : parentPath + "." + entry;
            Object id = columns.get(path + ".id");
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
            if (id == null) {
                continue;
            }
            String key = parentKey + "/" + path + "/" + EntityStore.key(id);
            DynamicObject entryRow = entryRows.get(key);
            if (entryRow == null) {
                entryRow = rows.addNew();
                fill(entryRow, path, names, entryOf, fieldOf, row);
                entryRows.put(key, entryRow);
            }
            addEntryRows(entryRow, parentType.getEntryType(entry), path, key, names, entryOf, fieldOf, row, columns,
                    entryRows);
        }
    }

    private static void fill(DynamicObject obj, String path, String[] names, String[] entryOf, String[] fieldOf, Row row) {
        for (int i = 0; i < names.length; i++) {
            if (path.equals(entryOf[i])) {
                obj.set(fieldOf[i], row.get(i));
            }
        }
    }
}
