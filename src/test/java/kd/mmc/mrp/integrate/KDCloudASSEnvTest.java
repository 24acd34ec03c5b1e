package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataLoader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.ASSUtil;

class KDCloudASSEnvTest {

    private static final long ASS_PLAN = 9400501L;

    private static long runLogId;

    /**
     * A copy of the fixture plan with the ASS settings: lead-time group 9400101, only-lead-time
     * group 9400104, supply capacities 9400301 and 9400302, an ASS cycle of 20 days; the groups,
     * capacities and the org's app parameters come from ass-env.json.
     */
    @BeforeAll
    static void storeAssPlan() throws IOException {
        PlanTestEnv.load();
        try (Reader in = new InputStreamReader(KDCloudASSEnvTest.class.getResourceAsStream("ass-env.json"),
                StandardCharsets.UTF_8)) {
            DataLoader.load(in);
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(PlanTestEnv.PLAN, "mrp_planprogram");
        plan.set("id", ASS_PLAN);
        plan.set("number", "PTE-PLAN-ASS");
        plan.set("isltsupply", true);
        plan.set("isonlylt", true);
        plan.set("issupplycapacity", true);
        plan.set("isasscycle", true);
        plan.set("asscycle", 20);
        basedata(plan, "materialtype", 9400101L);
        basedata(plan, "materialtypeonlylt", 9400104L);
        basedata(plan, "supplycapacity", 9400301L, 9400302L);
        ORM.create().save(plan);
        runLogId = PlanTestEnv.newRunLog(ASS_PLAN, "ASS");
    }

    private static void basedata(DynamicObject plan, String field, Long... ids) {
        for (Long id : ids) {
            plan.getDynamicObjectCollection(field).addNew().set("fbasedataid_id", id);
        }
    }

    private static long day(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static int rowOf(AbstractResModelDataTable table, long material, String billNo) {
        for (int i = 0; i < table.size(); i++) {
            if (Long.valueOf(material).equals(table.getValue("MATERIAL", i)) && billNo.equals(table.getValue("BILLNUMBER", i))) {
                return i;
            }
        }
        throw new IllegalStateException(material + " " + billNo);
    }

    @Test
    void initRuntimeEnvBuildsTheMaterialSetsRangeDemandGroupsCapacitiesAndGroupStandard() {
        KDCloudASSEnv env = (KDCloudASSEnv) PlanTestEnv.create(runLogId);

        // FG is in an approved subgroup of the lead-time group; RAW's subgroup is not approved
        assertTrue(env.isLtMaterial(String.valueOf(PlanTestEnv.FG)));
        assertFalse(env.isLtMaterial(String.valueOf(PlanTestEnv.RAW)));
        // SUB is in both groups and counts as only-lead-time
        assertTrue(env.isOnlyLtMaterial(String.valueOf(PlanTestEnv.SUB)));
        assertFalse(env.isLtMaterial(String.valueOf(PlanTestEnv.SUB)));
        // assessed rows of the plan's capacities in the plan's orgs: RAW and FG, less the lead-time FG
        assertArrayEquals(new long[]{PlanTestEnv.RAW}, env.getSupCapMaterials());
        assertEquals(Set.of("1", "3"), env.getAssRangeSet());
        assertEquals(Map.of(PlanTestEnv.DEMAND_GROUP, Set.of(PlanTestEnv.ORG)), env.getDemandMap());
        // capacity per demand group and material: every row of CAP1 (100 + 50 for RAW), none of
        // CAP2 (other org) or CAP3 (not on the plan)
        Map<String, String> cp = new HashMap<>();
        env.getCpMap().forEach((k, v) -> cp.put(k, v.stripTrailingZeros().toPlainString()));
        assertEquals(Map.of(PlanTestEnv.DEMAND_GROUP + "\u0001" + PlanTestEnv.RAW, "150",
                PlanTestEnv.DEMAND_GROUP + "\u0001" + PlanTestEnv.FG, "20"), cp);
        assertEquals(Long.valueOf(9400201L), env.getMaterialGroup());
        assertEquals(20, env.getAssCycle());
    }

    @Test
    void purchasedPartHooksAddLockedPlannedSuppliesAndMarkInnerPurchases() {
        KDCloudASSEnv env = (KDCloudASSEnv) PlanTestEnv.create(runLogId);
        PlanTestEnv.fillTables(env);
        RequirementDataTable requires = env.requireDatas();
        SupplymentDataTable supplys = env.supplyDatas();
        int fg10 = rowOf(requires, PlanTestEnv.FG, "PTE-SO-1");
        int fg4 = rowOf(requires, PlanTestEnv.FG, "PTE-SO-2");
        int sub5 = rowOf(requires, PlanTestEnv.SUB, "PTE-SO-1");
        // purchased parts whose quantity to supply the balance has set
        requires.updateValue("MATERIALATTR", fg10, "1");
        requires.updateValue("__SUPPLY_QTY__", fg10, new BigDecimal("10"));
        requires.updateValue("MATERIALATTR", sub5, "1");
        requires.updateValue("__SUPPLY_QTY__", sub5, new BigDecimal("5"));
        requires.updateValue("DATE", sub5, day("2025-06-10"));
        // SUB comes from an adjusted bill whose top source bill and added-demand flag the run cache holds
        requires.updateValue("ADJUST_SOURCE_BILLNO", sub5, "PTE-ADJ-1");
        MRPRedisStore dStore = MRPCacheManager.getDStore(env.getMRPContextId());
        dStore.mapMSet(ASSUtil.buildTopReqSourceBillNoCacheKey(env), Map.of("PTE-ADJ-1", "PTE-SO-9"));
        dStore.mapMSet(ASSUtil.buildChildIsIncReqCacheKey(env), Map.of("PTE-ADJ-1", Boolean.TRUE));
        // FG 4 is a collaborative part that traces to the purchased SUB row of the same demand group
        requires.updateValue("MATERIALATTR", fg4, "3");
        requires.updateValue("__INTERNAL_TRANSFER_UUID__", fg4, sub5 + "#0");

        RowData fgSupply = supplys.fetchRow(rowOf(supplys, PlanTestEnv.FG, "PTE-PO-1"));
        RowData fgSupply2 = supplys.fetchRow(supplys.fill(fgSupply.clone()));
        RSMapping m1 = new RSMapping(requires.fetchRow(fg10));
        m1.setSupplys(new ArrayList<>(Arrays.asList(fgSupply)));
        RSMapping m2 = new RSMapping(requires.fetchRow(fg4));
        m2.setSupplys(new ArrayList<>(Arrays.asList(fgSupply2)));
        RSMapping m3 = new RSMapping(requires.fetchRow(sub5));
        m3.setSupplys(new ArrayList<>());
        List<RSMapping> mappings = Arrays.asList(m1, m2, m3);
        env.prePurChasePartOpt(mappings);
        env.endPurChasePartOpt(mappings);

        // FG 10 less the FG 3 supply; a lead-time part cannot come before plan date + lead time 2
        // + ASS cycle 20 = 06-24, so 06-20 moves to 06-24
        RowData planned = m1.getSupplys().get(1);
        assertEquals("mrp_assplansupply", planned.getString("BILL_ENTITY"));
        assertEquals(0, new BigDecimal("7").compareTo(planned.getBigDecimal("QTY")));
        assertEquals(Long.valueOf(day("2025-06-24")), planned.getLong("DATE"));
        assertTrue(planned.getString("BILLNUMBER").startsWith(planned.getString("__MODEL_NUMBER__") + "-2025-06-24-"));
        assertEquals(DataBalanceTable.MatchType.EQUAL, m1.getMt());
        assertEquals(Boolean.TRUE, supplys.getValue("__IS_OCCUPIED__", planned.getRowIdx()));
        assertEquals(fg10, supplys.getValue("__REQUIRE_IDX__", planned.getRowIdx()));
        assertEquals(requires.getValue("__REQUIRE_SOURCE__", fg10), requires.getValue("__TOP_REQ_SOURCE_BILL_NO__", fg10));
        // only-lead-time SUB, an added demand: 06-10 moves to 06-02 + lead time 1 + 20 = 06-23
        assertEquals("PTE-SO-9", requires.getValue("__TOP_REQ_SOURCE_BILL_NO__", sub5));
        assertEquals(Boolean.TRUE, requires.getValue("__CHILD_IS_INC_REQ__", sub5));
        RowData plannedSub = m3.getSupplys().get(0);
        assertEquals(0, new BigDecimal("5").compareTo(plannedSub.getBigDecimal("QTY")));
        assertEquals(Long.valueOf(day("2025-06-23")), plannedSub.getLong("DATE"));
        // the collaborative part gets no planned supply; its supply is an inner purchase
        assertEquals(1, m2.getSupplys().size());
        assertEquals(Boolean.TRUE, fgSupply2.getValue("__INNER_PURCHASE__"));
        assertFalse(fgSupply.getBoolean("__INNER_PURCHASE__"));
        assertFalse(planned.getBoolean("__INNER_PURCHASE__"));
    }
}
