/*
 * Key/value store of one calculation, held in memory for the whole JVM. It keeps plain values and
 * named hash maps of fields. Values keep their Java types: what is put in comes back as the same
 * object, with no text conversion. close releases nothing, since the store lives as long as its
 * calculation (MRPCacheManager.release drops it).
 */
package kd.mmc.mrp.framework.cache;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MRPRedisStore implements Closeable {

    private final String mrpContextId;

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> maps = new ConcurrentHashMap<>();

    public MRPRedisStore(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object mapGet(String mapKey, String field) {
        Map<String, Object> map = maps.get(mapKey);
        return map == null || field == null ? null : map.get(field);
    }

    /**
     * Returns a new mutable map holding only the requested fields that are present.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> mapMGet(String mapKey, String... fields) {
        Map<String, V> result = new HashMap<>();
        Map<String, Object> map = maps.get(mapKey);
        if (map == null || fields == null) {
            return result;
        }
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            Object value = map.get(field);
            if (value != null) {
                result.put(field, (V) value);
            }
        }
        return result;
    }

    /**
     * Puts every entry into the named map; an entry with a null value removes the field.
     */
    public void mapMSet(String mapKey, Map<String, ?> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        ConcurrentHashMap<String, Object> map = maps.computeIfAbsent(mapKey, k -> new ConcurrentHashMap<>());
        for (Map.Entry<String, ?> e : entries.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            if (e.getValue() == null) {
                map.remove(e.getKey());
            } else {
                map.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * A copy of the whole named map, empty when the map does not exist.
     */
    public Map<String, Object> mapGetAll(String mapKey) {
        Map<String, Object> map = maps.get(mapKey);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    void clear() {
        values.clear();
        maps.clear();
    }

    @Override
    public void close() {
    }
}
