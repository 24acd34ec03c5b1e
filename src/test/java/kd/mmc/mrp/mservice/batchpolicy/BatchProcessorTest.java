package kd.mmc.mrp.mservice.batchpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

class BatchProcessorTest {

    private KDCloudMRPEnv env;

    @AfterEach
    void tearDown() {
        if (env != null) {
            env.tearDown();
        }
    }

    /** The run's environment with its demand table filled, bound to this thread (MRPUtil reads a material's interval period through it). */
    private void start() {
        env = PlanTestEnv.create();
        PlanTestEnv.fill(env, env.requireDatas(), PlanTestEnv.DS_REQUIRE);
        env.createCallableConfigurator().init();
    }

    /** A mapping for the whole quantity of a stored demand row, with the lot sizes set on the row (no maximum batch). */
    private RSMapping demand(String billNo, long material, int batch, int minBatch, int partition) {
        RequirementDataTable table = env.requireDatas();
        for (int i = 0; i < table.size(); i++) {
            RequireRowData row = table.fetchRow(i);
            if (billNo.equals(row.getString("BILLNUMBER")) && row.getLong("MATERIAL") == material) {
                row.update("BATCHINCQTY", BigDecimal.valueOf(batch));
                row.update("MINBATCHQTY", BigDecimal.valueOf(minBatch));
                row.update("MAXBATCHQTY", BigDecimal.ZERO);
                row.update("PARTITIONQTY", BigDecimal.valueOf(partition));
                RSMapping mapping = new RSMapping(row);
                mapping.setrQty(row.getBigDecimal("QTY"));
                return mapping;
            }
        }
        throw new IllegalArgumentException(billNo);
    }

    /** Each mapping as quantity@date, e.g. "5@2025-06-27". */
    private static List<String> orders(Iterable<RSMapping> mappings) {
        List<String> list = new ArrayList<>();
        for (RSMapping m : mappings) {
            list.add(m.getrQty().stripTrailingZeros().toPlainString() + "@"
                    + Instant.ofEpochMilli(m.getRequire().getLong("DATE")).atZone(ZoneId.systemDefault()).toLocalDate());
        }
        return list;
    }

    private static String po(RSMapping m) {
        return m.getRequire().getString("__BATCHPOLICY_BILLNUMBER__");
    }

    private List<RSMapping> queued() {
        return new ArrayList<>(env.calcBalanceDetails().getUnVisitedMappings());
    }

    private int orderCount() {
        return MRPUtil.convert(env.getLocalParams(LocalParamField.POLICY_BATCH_ORDER_GEN_COUNT.name()), 0);
    }

    @Test
    void fixedLotPolicyMakesOneBatchOrSplitsByThePartitionAndFilesTheSurplus() {
        start();
        FixedBatchProcessor processor = new FixedBatchProcessor(env);
        // SUB needs 5, batch 8: one order of 8 holding the need 5 as virtual qty; the surplus 3 is filed
        RSMapping sub = demand("PTE-SO-1", PlanTestEnv.SUB, 8, 0, 0);
        processor.splitOrdersByFixedLotPolicy(sub, new HashMap<>());
        assertEquals(List.of("8@2025-06-25"), orders(List.of(sub)));
        assertEquals(0, sub.getVirtualQty().compareTo(BigDecimal.valueOf(5)));
        List<RSMapping> subSurplus = env.getRsMappings().get(PlanTestEnv.SUB);
        assertEquals(List.of("3@2025-06-25"), orders(subSurplus));
        assertEquals(po(sub), po(subSurplus.get(0)));
        assertEquals(1, orderCount());

        // FG needs 10, batch 4 rounds it up to 12, partition 5 splits that into 5, 5 and 2, each 7 days (FG's
        // interval) after the one before; the surplus 2 is filed on the last order, the demand leaves the queue
        RSMapping fg = demand("PTE-SO-1", PlanTestEnv.FG, 4, 0, 5);
        env.calcBalanceDetails().getUnVisitedMappings().add(fg);
        processor.splitOrdersByFixedLotPolicy(fg, new HashMap<>());
        List<RSMapping> orders = queued();
        assertEquals(List.of("5@2025-06-20", "5@2025-06-27", "2@2025-07-04"), orders(orders));
        assertEquals(3, orders.stream().map(BatchProcessorTest::po).distinct().count());
        List<RSMapping> fgSurplus = env.getRsMappings().get(PlanTestEnv.FG);
        assertEquals(List.of("2@2025-06-20"), orders(fgSurplus));
        assertEquals(po(orders.get(2)), po(fgSurplus.get(0)));
        assertEquals(0, orders.get(2).getRequire().getBigDecimal("BATCHPOLICYRICHQTY").compareTo(BigDecimal.valueOf(2)));
        // without a cap the split orders are not counted
        assertEquals(1, orderCount());
    }

    @Test
    void directLotPolicySplitsByThePartitionAndRaisesToTheMinimumBatch() {
        start();
        DirectBatchProcessor processor = new DirectBatchProcessor(env);
        // FG needs 10 -> 12 -> orders 5, 5, 2 as above; each of the first two takes 5 of the merged need 10, queued
        // before it as a copy of the demand that makes no order of its own; the last covers nothing, its 2 is filed
        RSMapping fg = demand("PTE-SO-1", PlanTestEnv.FG, 4, 0, 5);
        processor.splitOrdersByDirectLotPolicy(fg, new HashMap<>());
        List<RSMapping> queued = queued();
        assertEquals(List.of("5@2025-06-20", "5@2025-06-20", "5@2025-06-20", "5@2025-06-27", "2@2025-07-04"), orders(queued));
        assertEquals(po(queued.get(1)), po(queued.get(0)));
        assertEquals(po(queued.get(3)), po(queued.get(2)));
        assertEquals(0, fg.getBeforeMergedQty().signum());
        List<RSMapping> fgSurplus = env.getRsMappings().get(PlanTestEnv.FG);
        assertEquals(List.of("2@2025-06-20"), orders(fgSurplus));
        assertEquals(po(queued.get(4)), po(fgSurplus.get(0)));

        // SUB needs 5, minimum batch 12: one order of 12; of its surplus 7 only the need 5 the order holds is filed
        RSMapping sub = demand("PTE-SO-1", PlanTestEnv.SUB, 0, 12, 0);
        processor.splitOrdersByDirectLotPolicy(sub, new HashMap<>());
        assertEquals(List.of("12@2025-06-25"), orders(List.of(sub)));
        List<RSMapping> subSurplus = env.getRsMappings().get(PlanTestEnv.SUB);
        assertEquals(List.of("5@2025-06-25"), orders(subSurplus));
        assertEquals(po(sub), po(subSurplus.get(0)));
        assertEquals(1, orderCount());
    }

    @Test
    void aDemandWithoutAPartitionBaseIsNotSplitByIt() {
        start();
        // FG needs 10, batch 4 rounds it up to 12, and the row holds no partition base: the fixed policy leaves it
        RSMapping fixed = demand("PTE-SO-1", PlanTestEnv.FG, 4, 0, 0);
        fixed.getRequire().update("PARTITIONQTY", null);
        new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(fixed, new HashMap<>());
        assertEquals(List.of("10@2025-06-20"), orders(List.of(fixed)));
        assertNull(env.getRsMappings().get(PlanTestEnv.FG));
        // the direct policy with minimum batch 5 makes one order of 12 and files the surplus 2
        RSMapping direct = demand("PTE-SO-1", PlanTestEnv.FG, 4, 5, 0);
        direct.getRequire().update("PARTITIONQTY", null);
        new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(direct, new HashMap<>());
        assertEquals(List.of("12@2025-06-20"), orders(List.of(direct)));
        assertEquals(List.of("2@2025-06-20"), orders(env.getRsMappings().get(PlanTestEnv.FG)));
    }

    @Test
    void aLaterDemandIsCoveredFromTheSurplusOfAnEarlierOrder() {
        start();
        DirectBatchProcessor processor = new DirectBatchProcessor(env);
        // FG needs 10, minimum batch 15: an order of 15, surplus 5 filed
        RSMapping first = demand("PTE-SO-1", PlanTestEnv.FG, 0, 15, 0);
        processor.splitOrdersByDirectLotPolicy(first, new HashMap<>());
        // FG 4 on 07-10 takes 4 of it: no new order; a copy for 4 on the first order's number is queued and the demand leaves the queue
        RSMapping later = demand("PTE-SO-2", PlanTestEnv.FG, 0, 15, 0);
        env.calcBalanceDetails().getUnVisitedMappings().add(later);
        processor.splitOrdersByDirectLotPolicy(later, new HashMap<>());
        List<RSMapping> queued = queued();
        assertEquals(List.of("4@2025-07-10"), orders(queued));
        assertEquals(po(first), po(queued.get(0)));
        assertNull(po(later));
        assertEquals(List.of("1@2025-06-20"), orders(env.getRsMappings().get(PlanTestEnv.FG)));
        assertEquals(1, orderCount());
    }

    @Test
    void theOrderCapLeavesASplitNoMoreOrdersThanAreLeft() {
        ORM orm = ORM.create();
        DynamicObject limit = orm.newDynamicObject("mrp_runconfig");
        limit.set("number", EnvCfgItem.POLICY_BATCH_ORDER_GEN_LIMIT.name());
        limit.set("param", "2");
        orm.insert(limit);
        try {
            start();
            // FG 10 -> 12 would be 5, 5 and 2 by partition 5; the cap 2 keeps one full order and puts the other 7
            // into the last one, which is recorded as over the limit
            RSMapping fg = demand("PTE-SO-1", PlanTestEnv.FG, 4, 0, 5);
            new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(fg, new HashMap<>());
            List<RSMapping> orders = queued();
            assertEquals(List.of("5@2025-06-20", "7@2025-06-27"), orders(orders));
            assertEquals(2, orderCount());
            assertEquals(Set.of(orders.get(1).getRequire().getString("__PO_ID__")),
                    env.getLocalParams(LocalParamField.POLICY_BATCH_LIMIT_ORDER_RECORD.name()));
            assertEquals(List.of("2@2025-06-20"), orders(env.getRsMappings().get(PlanTestEnv.FG)));
        } finally {
            orm.delete("mrp_runconfig", new QFilter[]{new QFilter("id", "=", limit.getPkValue())});
        }
    }
}
