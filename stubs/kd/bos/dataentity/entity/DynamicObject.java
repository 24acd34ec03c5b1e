/*
 * Stand-in for the platform's data object: a map of property values plus the entity type. A value
 * that is a DynamicObject is a reference to another entity's record; a DynamicObjectCollection
 * value holds entry rows. Names may be paths through references ("material.number"), and
 * "<field>_id" gives the raw id of a reference. Every property set on a typed object is declared
 * on its type. Objects without a type (the no-arg constructor, flat query rows) keep only their
 * values; a property name containing a dot is then a plain name.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(IDataEntityType type) {
        this.type = (MainEntityType) type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The stored values by property name (read-only view). */
    public Map<String, Object> getValueMap() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // a raw id stored in a reference field
            return head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base)) {
                Object v = values.get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        // an entry or multi-select field of the type is never null: a record without rows has an empty one
        if (type != null && type.isEntry(name)) {
            DynamicObjectCollection rows = type.isMulBasedata(name)
                    ? new MulBasedataDynamicObjectCollection(type.getEntryType(name), this)
                    : new DynamicObjectCollection(type.getEntryType(name), this);
            set(name, rows);
            return rows;
        }
        // a Boolean property the record leaves unset reads false, as on the platform
        return type != null && type.isBoolean(name) ? Boolean.FALSE : null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (type != null && dot > 0 && !values.containsKey(name)) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (type != null && dot < 0) {
            type.declare(name, value);
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        if (type == null) {
            return values.containsKey(name);
        }
        if (type.isDeclared(name)) {
            return true;
        }
        return name.endsWith("_id") && type.isDeclared(name.substring(0, name.length() - 3));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return type != null && type.isText(name) && !"id".equals(name) ? "" : null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(getLong(name));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** The referenced object; a raw id stored in the field gives an object carrying only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", v);
        return ref;
    }

    /** The entry rows; a missing entry is created empty and kept, so later reads see the same rows. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            MainEntityType itemType = type == null ? null : type.getEntryType(name);
            DynamicObjectCollection rows = type != null && type.isMulBasedata(name)
                    ? new MulBasedataDynamicObjectCollection(itemType, this)
                    : new DynamicObjectCollection(itemType, this);
            set(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
