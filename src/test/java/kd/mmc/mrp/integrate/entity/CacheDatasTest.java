/*
 * Checks that with MATERIAL_PLAN_INFO_SETTINGS set to IGNORE, batchQueryMftInfo still loads a
 * manufacturing info row of status A. getMftData4OrgAndMaterial then returns that row as an array
 * holding the warehouse at index 1 and the row's id at index 7. The inserted info and config rows
 * are deleted in finally.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class CacheDatasTest {

    @Test
    void withPlanInfoSettingsIgnoreTheBatchPreloadKeepsUnapprovedManufacturingInfo() {
        ORM orm = ORM.create();
        PlanTestEnv.load();
        DynamicObject info = orm.newDynamicObject("bd_materialmftinfo");
        info.set("masterid", PlanTestEnv.FG);
        info.set("createorg", PlanTestEnv.ORG);
        info.set("status", "A");
        info.set("enable", "1");
        info.set("warehouse", PlanTestEnv.WAREHOUSE);
        orm.insert(info);
        DynamicObject config = orm.newDynamicObject("mrp_runconfig");
        config.set("number", "MATERIAL_PLAN_INFO_SETTINGS");
        config.set("param", "IGNORE");
        orm.insert(config);
        try {
            // The environment is created after the config row is stored, so its configuration sees
            // IGNORE.
            KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
            CacheDatas cacheDatas = env.getService(CacheDatas.class);
            Map<String, Set<Long>> materials = new HashMap<>();
            // The map is keyed by org id as text, with a mutable set of material ids for each org.
            materials.put(String.valueOf(PlanTestEnv.ORG), new HashSet<>(Set.of(PlanTestEnv.FG)));
            cacheDatas.batchQueryMftInfo(materials);
            Object[] data = cacheDatas.getMftData4OrgAndMaterial(PlanTestEnv.ORG, PlanTestEnv.FG);
            assertEquals(PlanTestEnv.WAREHOUSE, data[1]);
            assertEquals(info.getPkValue(), data[7]);
        } finally {
            orm.delete(info);
            orm.delete(config);
        }
    }
}
