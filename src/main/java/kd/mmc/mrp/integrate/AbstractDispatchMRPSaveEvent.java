/*
 * Dispatches one save event per material of a run. The materials are those of the run's
 * requirement and supply tables and those with balance details in the run cache; a subclass
 * decides per material whether there is anything to save. Each event carries the material, the
 * model id and the run's public parameters and is run through the run's environment; the call
 * waits for the answers and returns the number of events dispatched.
 */
package kd.mmc.mrp.integrate;

import java.util.Set;
import java.util.TreeSet;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

public abstract class AbstractDispatchMRPSaveEvent {

    protected CalEnv ctx;

    protected String modelId;

    public AbstractDispatchMRPSaveEvent(CalEnv ctx, String modelId) {
        this.ctx = ctx;
        this.modelId = modelId;
    }

    protected abstract boolean isNotDispatchEvent(String material);

    /**
     * Context id, model id and event-manager id of the run.
     */
    protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        IMRPEnvProvider provider = getProvider();
        IMRPEventManager manager = provider == null ? null : provider.getMQManager();
        if (manager != null) {
            evt.setEventManagerId(manager.getId());
        }
    }

    public int dispatchEvent() {
        IMRPEnvProvider provider = getProvider();
        if (provider == null) {
            return 0;
        }
        int count = 0;
        for (String material : getMaterials(provider)) {
            if (isNotDispatchEvent(material)) {
                continue;
            }
            MRPDataSaveEvent evt = new MRPDataSaveEvent();
            evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, material);
            saveEventSetPublicParams(evt);
            provider.runTask(evt);
            count++;
        }
        provider.wait4Response();
        return count;
    }

    /**
     * The running environment of the context, else ctx itself when it is one.
     */
    private IMRPEnvProvider getProvider() {
        IMRPEnvProvider provider = MRPCalcManager.getContext(ctx.getMRPContextId());
        if (provider == null && ctx instanceof IMRPEnvProvider) {
            provider = (IMRPEnvProvider) ctx;
        }
        return provider;
    }

    private Set<String> getMaterials(IMRPEnvProvider provider) {
        Set<String> materials = new TreeSet<>(MRPCacheManager.getInst().getDetailMaterials(ctx));
        addMaterials(materials, provider.requireDatas(), DefaultField.RequireField.MATERIAL.getName());
        addMaterials(materials, provider.supplyDatas(), DefaultField.SupplyField.MATERIAL.getName());
        return materials;
    }

    private static void addMaterials(Set<String> materials, AbstractResModelDataTable table, String col) {
        if (table == null) {
            return;
        }
        int size = table.size();
        for (int i = 0; i < size; i++) {
            Object material = table.getValue(col, i);
            if (material != null) {
                materials.add(String.valueOf(material));
            }
        }
    }
}
