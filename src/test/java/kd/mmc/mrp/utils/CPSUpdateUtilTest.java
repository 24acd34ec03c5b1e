/*
 * Checks that PlanModel.init applies a parameter map of edits to the plan model. The map holds the
 * yield flag, supply priority rows and org rows with an inventory strategy. The first test reads
 * the results through the model's getters and through the strategy reloaded from the run's
 * CacheDatas service. The second test shows that org rows with no strategy, or with a strategy but
 * no stock-setup rows, leave the cached strategy's stock ranges as they were.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;

class CPSUpdateUtilTest {

    @Test
    void aBatchVersionsEditsAreAppliedToThePlanAndItsSupplyStrategy() {
        // A fresh run log and env per test, so the strategy cache inspected below holds only this
        // test's edits.
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        Map<String, Object> strategy = new HashMap<>();
        strategy.put("stocksetup", "3");
        // The blocked type and the frozen status given here come back as single id strings in the
        // org's stock types and stock statuses.
        strategy.put("stockstypeentity", List.of(Map.of("stocktype", PlanTestEnv.INV_TYPE_BLOCKED)));
        strategy.put("entryentity2", List.of(Map.of("stocktype1", PlanTestEnv.INV_STATUS_FROZEN)));
        // One stock-setup row for the org pointing at the central warehouse; it is the only row
        // the cached strategy holds afterwards.
        strategy.put("stocksetupentry", List.of(new HashMap<>(Map.of("stockorg", PlanTestEnv.ORG,
                "stocknumber", PlanTestEnv.WAREHOUSE_CENTRE, "supplypriority", BigDecimal.ZERO))));
        Map<String, Object> params = new HashMap<>();
        params.put("isyield", true);
        // The edited supply priority row carries 5, and 5 becomes the only entry of
        // getSupplyPrioritys.
        params.put("scentryentity", List.of(Map.of("id", PlanTestEnv.SUPPLY_PRIORITY_ENTRY, "supplypriority", 5)));
        params.put("orgentryentity", List.of(Map.of("id", PlanTestEnv.ORG_ENTRY, "entryinvstrategy", strategy)));

        PlanModel planModel = new PlanModel(env);
        planModel.init(params);

        assertTrue(planModel.isYield());
        assertArrayEquals(new int[]{5}, planModel.getSupplyPrioritys());
        // Priority relations are keyed by org id as a string, and the org's inventory supplies are
        // keyed the same way.
        SupplyStruct org = planModel.getPriorityRelations().get("9100001");
        assertEquals(Set.of("9100092"), org.getStockTypes());
        assertEquals(Set.of("9100094"), org.getStockStatus());
        InvSupplyStruct inv = org.getInvSupplys().get("9100001");
        // Because the setup row names the central warehouse, the inventory supply reports that it
        // contains one and exposes its id.
        assertTrue(inv.isContainsCenterWarehouse());
        assertEquals("9100096", inv.getCenterWarehouseId());

        // Reloading the strategy by id shows that init wrote the edited stock-setup row into the
        // cached strategy, not only into the model.
        DynamicObject cached = env.<CacheDatas>getService(CacheDatas.class)
                .reloadDataById("mrp_stocksupply_policy", PlanTestEnv.STRATEGY);
        assertEquals(1, cached.getDynamicObjectCollection("stocksetupentry").size());
        assertEquals("PTE-WH2", cached.getDynamicObjectCollection("stocksetupentry").get(0)
                .getDynamicObject("stocknumber").getString("number"));
    }

    @Test
    void anOrgRowWithoutAStrategyOrWithoutStockRangesKeepsTheStrategysStockRanges() {
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        Map<String, Object> params = new HashMap<>();
        // An org row with no entryinvstrategy at all.
        params.put("orgentryentity", List.of(Map.of("id", PlanTestEnv.ORG_ENTRY)));
        new PlanModel(env).init(params);
        // A strategy that sets stocksetup but has no stocksetupentry list.
        params.put("orgentryentity", List.of(Map.of("id", PlanTestEnv.ORG_ENTRY, "entryinvstrategy", Map.of("stocksetup", "3"))));
        new PlanModel(env).init(params);

        DynamicObject cached = env.<CacheDatas>getService(CacheDatas.class)
                .reloadDataById("mrp_stocksupply_policy", PlanTestEnv.STRATEGY);
        assertEquals("3", cached.getString("stocksetup"));
        assertEquals(1, cached.getDynamicObjectCollection("stocksetupentry").size());
        // After both inits the single row still points at PlanTestEnv.WAREHOUSE, so a missing
        // setup list does not clear the cached ranges.
        assertEquals(PlanTestEnv.WAREHOUSE, cached.getDynamicObjectCollection("stocksetupentry").get(0)
                .getDynamicObject("stocknumber").getLong("id"));
    }
}
