/*
 * Stand-in for the platform's distributed cache: a thread-safe map shared by the whole process
 * (timers, workers and stop requests read and write the same keys). No expiry.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
