/*
 * Stand-in for the platform's sharding hint condition: a plain holder (there is no sharding here).
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;
    private final FilterType type;
    private final Object value;

    public HintCondition(String field, FilterType type, Object value) {
        this.field = field;
        this.type = type;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public FilterType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
