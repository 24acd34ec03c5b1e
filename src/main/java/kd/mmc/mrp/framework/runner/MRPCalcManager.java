/*
 * Process-wide static registry that maps an MRP context ID to its environment, its runner and its
 * event manager, using concurrent maps shared by all calculations. A thread-local holds the
 * context ID current on each thread: setup stores the environment and binds the ID, get resolves
 * it, and tearDown unbinds it. Event managers are stored under their own ID, with a separate
 * context-to-manager link, so destroyRunner can clear all three entries for one context.
 */
package kd.mmc.mrp.framework.runner;

import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;

public class MRPCalcManager {
    private MRPCalcManager() {
    }

    /**
     * Holds only the ID; get looks the environment up in contextCache, so removing the context
     * makes get return null even while the ID is still bound.
     */
    private static ThreadLocal<String> threadCache = new ThreadLocal<String>();

    private static ConcurrentHashMap<String, IMRPRunner> runnerCache = new ConcurrentHashMap<String, IMRPRunner>();

    private static ConcurrentHashMap<String, IMRPEnvProvider> contextCache =
            new ConcurrentHashMap<String, IMRPEnvProvider>();

    private static ConcurrentHashMap<String, IMRPEventManager> evtManageCache =
            new ConcurrentHashMap<String, IMRPEventManager>();

    private static ConcurrentHashMap<String, String> ctxId2ManagerId = new ConcurrentHashMap<String, String>();

    public static void setContext(IMRPEnvProvider ctx) {
        contextCache.put(ctx.getMRPContextId(), ctx);
    }

    public static IMRPEnvProvider getContext(String mrpContextId) {
        return contextCache.get(mrpContextId);
    }

    public static IMRPEnvProvider getContextByPlanId(String planId) {
        // Linear scan over all contexts; if several share a plan ID, which one is returned depends
        // on map iteration order.
        for (IMRPEnvProvider provider : contextCache.values()) {
            if (provider != null && provider.getPlanId().equals(planId)) {
                return provider;
            }
        }
        return null;
    }

    public static void removeContext(String mrpContextId) {
        contextCache.remove(mrpContextId);
    }

    public static IMRPRunner getRunner(String mrpContextId) {
        return runnerCache.get(mrpContextId);
    }

    public static void registRunner(String mrpContextId, IMRPRunner runner) {
        runnerCache.put(mrpContextId, runner);
    }

    public static void destroyRunner(String mrpContextId) {
        runnerCache.remove(mrpContextId);
        contextCache.remove(mrpContextId);
        String evtManagerId = ctxId2ManagerId.remove(mrpContextId);
        if (evtManagerId != null) {
            evtManageCache.remove(evtManagerId);
        }
    }

    public static void registEventManager(String mrpContextId, IMRPEventManager manager) {
        // Managers without an ID are ignored, since ConcurrentHashMap rejects null keys.
        if (manager.getId() == null) {
            return;
        }
        ctxId2ManagerId.put(mrpContextId, manager.getId());
        // putIfAbsent keeps a manager already registered under the same ID, while the context link
        // is always overwritten.
        evtManageCache.putIfAbsent(manager.getId(), manager);
    }

    public static IMRPEventManager getEventManager(String id) {
        if (id == null) {
            return null;
        }
        return evtManageCache.get(id);
    }

    public static void destroyEventManager(String id) {
        if (id == null) {
            return;
        }
        evtManageCache.remove(id);
    }

    public static void setup(IMRPEnvProvider ctx) {
        contextCache.put(ctx.getMRPContextId(), ctx);
        threadCache.set(ctx.getMRPContextId());
    }

    public static void tearDown() {
        // Sets null rather than removing the value; get treats null as having no current context.
        threadCache.set(null);
    }

    public static IMRPEnvProvider get() {
        return threadCache.get() == null ? null : contextCache.get(threadCache.get());
    }
}
