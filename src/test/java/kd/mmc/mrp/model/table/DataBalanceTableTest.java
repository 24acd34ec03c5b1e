/*
 * Checks AbstractBatchProcessor.splitMappingByBatchQty on an RSMapping built from a requirement
 * row. Splitting 5 in batches of 2 pushes three order mappings onto the stack, each a clone with
 * its own requirement values, its own __BATCHPOLICY_BILLNUMBER__ and the source's before-merged
 * quantity of 3. The table row keeps no bill number or PO id, and of the two queued unvisited
 * mappings only the split one leaves the queue.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.mservice.batchpolicy.AbstractBatchProcessor;

class DataBalanceTableTest {

    @Test
    void batchOrdersAreClonesWithTheirOwnRequirementAndOnlyTheSplitMappingLeavesTheQueue() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        RequirementDataTable requires = env.requireDatas();
        PlanTestEnv.fill(env, requires, PlanTestEnv.DS_REQUIRE);
        // The first row that the MATERIAL column index returns for PlanTestEnv.SUB.
        int row = requires.getCol("MATERIAL").get(PlanTestEnv.SUB).get(0);
        RSMapping mapping = new RSMapping(requires.fetchRow(row));
        mapping.setBeforeMergedQty(new BigDecimal("3"));
        // The twin is cloned before the split; the test shows it stays queued while the original
        // is removed.
        RSMapping twin = mapping.clone();
        Collection<RSMapping> queue = env.calcBalanceDetails().getUnVisitedMappings();
        queue.add(twin);
        queue.add(mapping);

        // 5 in batches of 2: two full orders and one of 1, each a clone stamped with its own order.
        Stack<RSMapping> orders = new Stack<>();
        // splitOrderByMergedMapping is left empty, so only what splitMappingByBatchQty itself does
        // shows in the results.
        new AbstractBatchProcessor(env) {
            @Override
            public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal qty, RSMapping source,
                    RSMapping order, String poNum, Long poId, List<RSMapping> transforMapping) {
            }
        }.splitMappingByBatchQty(mapping, new BigDecimal("5"), new BigDecimal("2"), new Date(), 7, orders);

        assertEquals(3, orders.size());
        Set<Object> numbers = new HashSet<>();
        for (RSMapping order : orders) {
            // Each order holds a different values object from the source, so stamping an order
            // leaves the table row untouched.
            assertNotSame(mapping.getRequire().getValues(), order.getRequire().getValues());
            assertEquals(new BigDecimal("3"), order.getBeforeMergedQty());
            numbers.add(order.getRequire().getValue("__BATCHPOLICY_BILLNUMBER__"));
        }
        // Three distinct bill numbers, so no two orders share one.
        assertEquals(3, numbers.size());
        assertNull(requires.getValue("__BATCHPOLICY_BILLNUMBER__", row));
        assertNull(requires.getValue("__PO_ID__", row));
        assertEquals(1, queue.size());
        assertSame(twin, queue.iterator().next());
    }
}
