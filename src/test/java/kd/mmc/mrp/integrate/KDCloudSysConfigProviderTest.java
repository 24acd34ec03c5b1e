/*
 * Checks that KDCloudSysConfigProvider.load reads mrp_runconfig rows, matches each row's number to
 * an EnvCfgItem and parses its param by that item's type. Items with no stored row keep their
 * defaults. Rows are inserted inside try and deleted by id in finally, so later tests see the
 * defaults again.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;

class KDCloudSysConfigProviderTest {

    /**
     * A new provider is loaded on each call, so each reads the store as it is at that moment.
     */
    private static KDCloudSysConfigProvider loaded() {
        KDCloudSysConfigProvider provider = new KDCloudSysConfigProvider();
        provider.load();
        return provider;
    }

    @Test
    void storedItemsAreParsedByTheirTypeAndEveryOtherItemKeepsItsDefault() {
        KDCloudSysConfigProvider defaults = loaded();
        assertEquals(Boolean.TRUE, defaults.getCfgValue(EnvCfgItem.INV_LEVEL_CALC));
        assertEquals(Integer.valueOf(1000), defaults.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH));
        assertEquals("0", defaults.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));

        ORM orm = ORM.create();
        List<Object> ids = new ArrayList<>();
        String[][] rows = {{"PLAN_ORDER_SAVE_BATCH", "50"}, {"RECORD_DETAIL_LOG", "1"}, {"INV_LEVEL_CALC", "yes"},
                {"PTE_NOT_AN_ITEM", "7"}};
        try {
            for (String[] row : rows) {
                DynamicObject config = orm.newDynamicObject("mrp_runconfig");
                config.set("number", row[0]);
                config.set("param", row[1]);
                orm.insert(config);
                ids.add(config.getPkValue());
            }
            KDCloudSysConfigProvider stored = loaded();
            assertEquals(Integer.valueOf(50), stored.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH));
            assertEquals("1", stored.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
            // The stored text yes reads as FALSE, not as TRUE.
            assertEquals(Boolean.FALSE, stored.getCfgValue(EnvCfgItem.INV_LEVEL_CALC));
            // BENCH_MARK_MATERIAL_CRITICAL_VALUE has no row and keeps its default of 4.
            assertEquals(Integer.valueOf(4), stored.getCfgValue(EnvCfgItem.BENCH_MARK_MATERIAL_CRITICAL_VALUE));
            // the environment reads the same configuration
            KDCloudMRPEnv env = PlanTestEnv.createUninitialised(PlanTestEnv.RUN_LOG);
            assertEquals(Integer.valueOf(50), env.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH));
        } finally {
            // Deleting by the collected ids removes only the rows this test inserted.
            orm.delete("mrp_runconfig", new QFilter[]{new QFilter("id", "in", ids)});
        }
    }
}
