/*
 * Stand-in for the platform's property collection of an entity type: the declared properties by
 * name, as they were when the collection was taken from the type.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection {

    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties) {
        for (IDataEntityProperty p : properties) {
            byName.put(p.getName(), p);
        }
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public int size() {
        return byName.size();
    }
}
