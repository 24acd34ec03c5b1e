/*
 * Stand-in for the row description of the platform's DataSet engine: the ordered column names of
 * a DataSet, with lookup of a column's position by name, ignoring letter case (the first column of
 * a repeated name wins).
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i]);
            index.putIfAbsent(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Position of the column, or -1 when it is missing and failIfMissing is false. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("Field not found: " + name);
            }
            return -1;
        }
        return i;
    }
}
