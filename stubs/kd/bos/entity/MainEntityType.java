/*
 * Stand-in for the platform's entity metadata. There is no form designer here: a type learns its
 * properties from the data, i.e. every property name set on any of its objects (and every key of
 * a loaded record) is declared on the type. One instance exists per entity name; entries have
 * their own type named "entity.entry" (and "entity.entry.sub" for sub-entries).
 */
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.impl.EntityStore;

public class MainEntityType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private final String name;
    private final transient Map<String, Property> properties = new LinkedHashMap<>();

    private MainEntityType(String name) {
        this.name = name;
        properties.put("id", new Property("id", this));
    }

    /** The shared type of an entity or of an entry path ("entity.entry[.sub]"). */
    public static MainEntityType get(String name) {
        String canonical = EntityStore.canonical(name);
        MainEntityType parent = null;
        int dot = canonical.lastIndexOf('.');
        if (dot > 0) {
            parent = get(canonical.substring(0, dot));
        }
        MainEntityType type;
        synchronized (TYPES) {
            type = TYPES.get(canonical);
            if (type == null) {
                type = new MainEntityType(canonical);
                TYPES.put(canonical, type);
            }
        }
        if (parent != null) {
            parent.declareEntry(canonical.substring(dot + 1), false);
        }
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(new ArrayList<>(properties.values()));
    }

    /**
     * Fields of the entity including the fields of its entries and sub-entries (not the entries
     * themselves; a multi-select base data field counts as a field).
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        List<String> entries = new ArrayList<>();
        synchronized (this) {
            for (Property p : properties.values()) {
                if (p.entry && !p.mul) {
                    entries.add(p.name);
                } else {
                    all.put(p.name, p);
                }
            }
        }
        for (String entry : entries) {
            for (Map.Entry<String, IDataEntityProperty> e : getEntryType(entry).getAllFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /** Records that an object of this type holds the property; the value tells its kind. */
    public synchronized void declare(String property, Object value) {
        Property p = properties.get(property);
        if (p == null) {
            p = new Property(property, this);
            properties.put(property, p);
        }
        if (value instanceof DynamicObjectCollection) {
            p.entry = true;
            p.mul = p.mul || value instanceof MulBasedataDynamicObjectCollection;
        } else if (value instanceof String) {
            p.text = true;
        } else if (value instanceof Boolean) {
            p.bool = true;
        }
    }

    private void declareEntry(String entry, boolean mul) {
        declare(entry, mul ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection());
    }

    public synchronized boolean isDeclared(String property) {
        return properties.containsKey(property);
    }

    public synchronized boolean isEntry(String property) {
        Property p = properties.get(property);
        return p != null && p.entry;
    }

    public synchronized boolean isMulBasedata(String property) {
        Property p = properties.get(property);
        return p != null && p.mul;
    }

    public synchronized boolean isText(String property) {
        Property p = properties.get(property);
        return p != null && p.text;
    }

    public synchronized boolean isBoolean(String property) {
        Property p = properties.get(property);
        return p != null && p.bool;
    }

    public MainEntityType getEntryType(String entry) {
        return get(name + "." + entry);
    }

    /** Names of the plain (non-entry) properties, id first. */
    public synchronized List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        for (Property p : properties.values()) {
            if (!p.entry) {
                names.add(p.name);
            }
        }
        return names;
    }

    public synchronized List<String> getEntryNames() {
        List<String> names = new ArrayList<>();
        for (Property p : properties.values()) {
            if (p.entry) {
                names.add(p.name);
            }
        }
        return names;
    }

    private Object readResolve() {
        return get(name);
    }

    @Override
    public String toString() {
        return name;
    }

    /** A declared property. */
    private static class Property implements IDataEntityProperty {
        private final String name;
        private final MainEntityType parent;
        private boolean entry;
        private boolean mul;
        private boolean text;
        private boolean bool;

        Property(String name, MainEntityType parent) {
            this.name = name;
            this.parent = parent;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IDataEntityType getParent() {
            return parent;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
