/*
 * Looks up the extension plug-ins registered for an extension key. A host registers plug-in
 * objects with register; getProxyPlugin returns the one registered for the key and type, a proxy
 * that calls all of them in registration order (giving the last result) when there are several,
 * or the given default (null at every call site) when there are none.
 */
package kd.mmc.mrp.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtPluginUtil {

    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private ExtPluginUtil() {
    }

    public static void register(String extKey, Object plugin) {
        REGISTRY.computeIfAbsent(extKey, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getProxyPlugin(Object ctx, Class<T> type, String extKey, Object def) {
        List<Object> plugins = new ArrayList<>();
        for (Object plugin : REGISTRY.getOrDefault(extKey, new ArrayList<>())) {
            if (type.isInstance(plugin)) {
                plugins.add(plugin);
            }
        }
        if (plugins.isEmpty()) {
            return (T) def;
        }
        if (plugins.size() == 1) {
            return (T) plugins.get(0);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object result = null;
            for (Object plugin : plugins) {
                try {
                    result = method.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return result;
        });
    }
}
