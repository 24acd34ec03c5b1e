/*
 * Checks that the supply table keeps its rows in a ZipMemGrid when the supply compress-storage run
 * configuration is on, and that splitting a fetched row writes the remainder back into that grid
 * while the split-off copy stays detached. The configuration row exists only while
 * PlanTestEnv.create runs. The assertion on the grid type shows the setting was read at that
 * point.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

class RowDataTest {

    @Test
    void splittingAFetchedSupplyWritesTheRestIntoTheCompressedTableWhileTheCopyStaysDetached() {
        PlanTestEnv.load();
        ORM orm = ORM.create();
        DynamicObject config = orm.newDynamicObject("mrp_runconfig");
        config.set("number", "ENABLE_SUPPLY_COMPRESS_STORAGE");
        config.set("param", "true");
        orm.insert(config);
        KDCloudMRPEnv env;
        try {
            env = PlanTestEnv.create();
        } finally {
            // The finally block removes the configuration row even if creation throws, so later
            // tests never see the switch turned on.
            orm.delete(config);
        }
        SupplymentDataTable supplies = env.supplyDatas();
        assertInstanceOf(ZipMemGrid.class, supplies.getSrcDatas().getDatas());
        PlanTestEnv.fill(env, supplies, PlanTestEnv.DS_SUPPLY);
        // The material column index maps a material to the list of row positions that hold it, so
        // this is the first stored RAW supply.
        int raw = supplies.getCol("MATERIAL").get(PlanTestEnv.RAW).get(0);

        // RAW 30 split into 12: the stored row keeps 18, the copy carries 12 and points to its source.
        RowData copy = supplies.split(supplies.fetchRow(raw), new BigDecimal("12"));
        // The stored quantity reads back with scale 1. BigDecimal.equals compares scale as well as
        // value, so the expected value must be written as 18.0, not 18.
        assertEquals(new BigDecimal("18.0"), supplies.getValue("QTY", raw));
        assertEquals(new BigDecimal("18.0"), supplies.getValue("ORIGINQTY", raw));
        assertNull(supplies.getValue("__IS_SPLITED__", raw));
        // A row position of -1 marks a RowData that is not stored at any position in the table.
        assertEquals(-1, copy.getRowIdx());
        assertEquals(new BigDecimal("12"), copy.getValue("QTY"));
        assertEquals(Boolean.TRUE, copy.getValue("__IS_SPLITED__"));
        assertEquals(raw, copy.getValue("__SPLIT_SRC_ID__"));

        // Updating the detached copy must leave the stored row at 18.0, which shows the copy does
        // not write through to the grid.
        copy.update("QTY", BigDecimal.ONE);
        assertEquals(new BigDecimal("18.0"), supplies.getValue("QTY", raw));
    }
}
