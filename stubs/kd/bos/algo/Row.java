/*
 * Stand-in for a row of the platform's DataSet engine: read-only access to one row's values by
 * column name (letter case ignored) or position, with loose conversions to the requested type.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    /** Text of the value (a Long gives its decimal digits, a date yyyy-MM-dd HH:mm:ss). */
    public String getString(String field) {
        return Values.text(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Integer getInteger(String field) {
        Long v = Values.toLong(get(field));
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBig(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
