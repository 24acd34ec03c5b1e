/*
 * A view of one table row: the values array is the stored row itself (not a copy), so update
 * writes straight into the table. Labels that the table does not register read as null and are
 * ignored on update. clone copies the values and detaches the copy (row index -1); rows that are
 * not stored in a table carry -1 as well.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;
import kd.sdk.mmc.mrp.framework.res.IRowData;

public class RowData implements Serializable, Cloneable, IRowData {

    private static final long serialVersionUID = 1L;

    protected GridData src;

    protected Map<String, Integer> colIdx;

    protected Object[] values;

    protected int rowIdx;

    protected ResType type;

    /**
     * Keeps the values array and the column map by reference, so the row reads and writes the
     * caller's array.
     */
    public RowData(GridData src, Map<String, Integer> colIdx, Object[] values, int rowIdx, ResType type) {
        this.src = src;
        this.colIdx = colIdx;
        this.values = values;
        this.rowIdx = rowIdx;
        this.type = type;
    }

    public Object[] getValues() {
        return values;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    /**
     * Indexes the array directly, with no column lookup, so a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object get(int pos) {
        return values[pos];
    }

    /**
     * Looks the label up in the column map; an unknown label gives null, the same as a stored
     * null.
     */
    public Object get(String col) {
        Integer idx = colIdx.get(col);
        return idx == null ? null : values[idx];
    }

    public Object getValue(String col) {
        return get(col);
    }

    /**
     * Unknown labels are skipped silently, so a misspelt column loses the write without any error.
     */
    public void update(String col, Object value) {
        Integer idx = colIdx.get(col);
        if (idx != null) {
            values[idx] = value;
        }
    }

    public String getString(String col) {
        Object v = get(col);
        return v == null ? null : v.toString();
    }

    public Long getLong(String col) {
        Object v = get(col);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // A Date becomes its epoch milliseconds.
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        // Other values are parsed as decimal text and truncated: "12.7" gives 12, blank text gives
        // null, and text that is not a number throws NumberFormatException.
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public Integer getInteger(String col) {
        Object v = get(col);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        // Narrowing follows Number.intValue: a Long 4294967297 keeps only its low 32 bits and
        // gives 1, and a Double 3.9 gives 3.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).intValue();
    }

    public BigDecimal getBigDecimal(String col) {
        Object v = get(col);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 gives 0.1 rather than
        // its exact binary expansion; integer types fall through to string parsing.
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /**
     * True for Boolean true, a non-zero number, "1" and "true"; false otherwise, null included.
     */
    public Boolean getBoolean(String col) {
        Object v = get(col);
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Going through BigDecimal makes 0.0 and 0 both false and 0.5 true.
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public RowData clone() {
        try {
            RowData copy = (RowData) super.clone();
            // Only the array is copied: the element objects, the column map and src stay shared
            // with the original.
            copy.values = values.clone();
            copy.rowIdx = -1;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Labels print in the column map's iteration order; an index past the array's end prints
        // null instead of throwing.
        for (Map.Entry<String, Integer> entry : colIdx.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            int idx = entry.getValue();
            sb.append(entry.getKey()).append('=').append(idx < values.length ? values[idx] : null);
        }
        return sb.append('}').toString();
    }
}
