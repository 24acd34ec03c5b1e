/*
 * Run cache of the calculations in this JVM. Each calculation (context id) has one MRPRedisStore;
 * the manager reads and writes text values, named sub-stores and the per-material balance details
 * in the store of env.getMRPContextId(). getDStore returns the same store for the same id until
 * release drops it. Absent keys read as null; getSubDataMap and getMaterialDetails2 never return
 * null.
 */
package kd.mmc.mrp.framework.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.CalEnv;

public class MRPCacheManager {

    /**
     * Name of the store map that holds, per material id, the list of balance/supply detail maps
     * the balance step writes.
     */
    private static final String MATERIAL_DETAILS = "mrp_material_details";

    private static final MRPCacheManager INST = new MRPCacheManager();

    private static final ConcurrentHashMap<String, MRPRedisStore> STORES = new ConcurrentHashMap<>();

    private MRPCacheManager() {
    }

    public static MRPCacheManager getInst() {
        return INST;
    }

    public static MRPRedisStore getDStore(String mrpContextId) {
        return STORES.computeIfAbsent(mrpContextId, MRPRedisStore::new);
    }

    /**
     * Drops the store of a finished calculation.
     */
    public void release(String mrpContextId) {
        MRPRedisStore store = STORES.remove(mrpContextId);
        if (store != null) {
            store.clear();
        }
    }

    public String getData(CalEnv env, String key) {
        return text(store(env).get(key));
    }

    public void putData(CalEnv env, String key, String value) {
        store(env).set(key, value);
    }

    public String getSubData(CalEnv env, String subStore, String key) {
        return text(store(env).mapGet(subStore, key));
    }

    public void putSubData(CalEnv env, String subStore, String key, String value) {
        Map<String, Object> entry = new HashMap<>(1);
        entry.put(key, value);
        store(env).mapMSet(subStore, entry);
    }

    public Map<String, String> getSubDataMap(CalEnv env, String subStore) {
        Map<String, Object> all = store(env).mapGetAll(subStore);
        Map<String, String> result = new HashMap<>(all.size());
        for (Map.Entry<String, Object> e : all.entrySet()) {
            result.put(e.getKey(), text(e.getValue()));
        }
        return result;
    }

    /**
     * The detail maps of one material in the order they were put; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public Iterator<Map<String, Object>> getMaterialDetails2(CalEnv env, String materialId) {
        Object details = store(env).mapGet(MATERIAL_DETAILS, materialId);
        if (details == null) {
            return Collections.emptyIterator();
        }
        return new ArrayList<>((List<Map<String, Object>>) details).iterator();
    }

    /**
     * Stores the detail maps of one material, replacing earlier ones; the balance step writes them.
     */
    public void putMaterialDetails(CalEnv env, String materialId, List<Map<String, Object>> details) {
        Map<String, Object> entry = new HashMap<>(1);
        entry.put(materialId, details == null ? null : new ArrayList<>(details));
        store(env).mapMSet(MATERIAL_DETAILS, entry);
    }

    /**
     * Ids of the materials that have stored details, in ascending text order.
     */
    public Set<String> getDetailMaterials(CalEnv env) {
        return new TreeSet<>(store(env).mapGetAll(MATERIAL_DETAILS).keySet());
    }

    private MRPRedisStore store(CalEnv env) {
        return getDStore(env.getMRPContextId());
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
