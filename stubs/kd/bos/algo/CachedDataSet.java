/*
 * Stand-in for a cached DataSet of the platform's DataSet engine: DataSet.cache stores its rows
 * here under a new unique id in one process-wide registry, from which the host reads them back
 * with get(cacheId).
 */
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet extends DataSet {

    private static final Map<String, CachedDataSet> REGISTRY = new ConcurrentHashMap<>();

    private final String cacheId;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        super(meta, rows);
        this.cacheId = UUID.randomUUID().toString();
        REGISTRY.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The cached set stored under cacheId, or null if there is none. */
    public static CachedDataSet get(String cacheId) {
        return cacheId == null ? null : REGISTRY.get(cacheId);
    }
}
