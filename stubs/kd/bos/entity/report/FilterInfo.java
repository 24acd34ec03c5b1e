/*
 * Stand-in for the platform's report filter: the values of the report's filter fields by name,
 * and the head filters of its grid columns.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final Map<String, Object> values = new HashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    /** Sets the value of the filter field with that name, as the report form does. */
    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
