/*
 * Checks that initRuntimeEnv, on an environment created without initialisation, registers its
 * services and data models and links the run log to the context. It also checks that the
 * environment then exposes the plan's organisation, requirement orgs, priority relations, supply
 * priorities and plan tags. After PlanTestEnv.fillTables, the requirement, supply and BOM tables
 * are compared row by row through PlanTestEnv.rows.
 */
package kd.mmc.mrp.integrate;

import static kd.mmc.mrp.PlanTestEnv.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.SupplyStruct;

class KDCloudMRPEnvTest {

    @Test
    void initRuntimeEnvRegistersTheRunServicesAndTheDataModelsWhoseTablesTheFetcherFills() {
        KDCloudMRPEnv env = PlanTestEnv.createUninitialised(PlanTestEnv.RUN_LOG);
        // RunLogModel, CacheDatas, PlanModel, MtPlanInfoModel, the three data models, the collection
        assertEquals(8, env.initRuntimeEnv());
        // initRuntimeEnv writes the context id into the run log's mrpid field.
        assertEquals(env.getMRPContextId(), env.getRunLog().getString("mrpid"));
        assertEquals("9100501", env.getPlanId());
        assertEquals("A", env.<RunLogModel>getService(RunLogModel.class).getRunType());
        // 1000 is the same value the config provider test reads when no row is stored for this
        // item.
        assertEquals(Integer.valueOf(1000), env.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH));

        PlanModel plan = env.getService(PlanModel.class);
        assertEquals("9100001", env.getPlanOrgId());
        assertEquals(Set.of("9100001"), env.getRequirorgs());
        // Priority relations are keyed by org id, plus a second key made of the org id with
        // pentryentity appended.
        assertEquals(Set.of("9100001", "9100001pentryentity"), env.getPriorityRelations().keySet());
        SupplyStruct org = env.getPriorityRelations().get("9100001");
        assertEquals(Set.of("9100091"), org.getStockTypes());
        assertEquals(Set.of("9100093"), org.getStockStatus());
        assertEquals("9100071", plan.getDemandGroupByOrg("9100001"));
        assertArrayEquals(new int[]{1}, env.getSupplyPrioritys());
        assertArrayEquals(new String[]{"PTE-TAG", "plan test tag"}, env.getPlanTagInfo(String.valueOf(PlanTestEnv.PLAN_TAG)));
        // a tag no longer stored reads blank
        assertArrayEquals(new String[]{"", ""}, env.getPlanTagInfo("9100069"));

        PlanTestEnv.fillTables(env);
        assertEquals(List.of("9100101:4.0:PTE-SO-2", "9100101:10.0:PTE-SO-1", "9100102:5.0:PTE-SO-1"),
                rows(env.requireDatas(), "MATERIAL", "QTY", "BILLNUMBER"));
        // Both supply rows carry __PRIORITY_LEVEL__ 1, matching the single supply priority.
        assertEquals(List.of("9100101:3.0:1", "9100103:30.0:1"), rows(env.supplyDatas(), "MATERIAL", "QTY", "__PRIORITY_LEVEL__"));
        assertEquals(List.of("9100101:9100102:2.0", "9100101:9100103:1.5", "9100102:9100103:3.0"),
                rows(env.bomDatas(), "MATERIAL", "CHILDMATERIAL", "CHILDQTY"));
    }
}
