/*
 * Stand-in for the platform's data lock: one process-wide lock table keyed by entity, data id and
 * operation (the group is recorded, not part of the key, because release names no group). A
 * lock is held until someone releases it, from any thread.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    DataMutex() {
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "\u0001" + dataObjId + "\u0001" + operationKey;
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        Map<String, String> info = new HashMap<>();
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        info.put("dataobjid", dataObjId);
        info.put("operationkey", operationKey);
        info.put("thread", Thread.currentThread().getName());
        info.put("time", String.valueOf(System.currentTimeMillis()));
        return LOCKS.putIfAbsent(key(dataObjId, entityKey, operationKey), info) == null;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.remove(key(dataObjId, entityKey, operationKey)) != null;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        String prefix = key(dataObjId, entityKey, "");
        for (Map.Entry<String, Map<String, String>> lock : LOCKS.entrySet()) {
            if (lock.getKey().startsWith(prefix)) {
                return lock.getValue();
            }
        }
        return null;
    }
}
