/*
 * Tests MaterialPlanInfoTable as a map from a material key to a field map. The first row put fixes
 * the set of columns, and every later row is stored and returned in that layout. Maps returned by
 * get are checked to be independent of the stored row, and clear removes every key.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;

class MaterialPlanInfoTableTest {

    /**
     * Builds a row with exactly the two columns that the first put uses as the layout.
     */
    private static HashMap<String, Object> info(Object attr, Object leadTime) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("materialattr", attr);
        map.put("leadtime", leadTime);
        return map;
    }

    @Test
    void rowsComeBackByKeyInTheLayoutOfTheFirstRow() {
        MaterialPlanInfoTable table = new MaterialPlanInfoTable(PlanTestEnv.create());
        // put returns the previous row for the key, and that is null for a key seen for the first
        // time.
        assertNull(table.put("FG", info(4, 2)));
        HashMap<String, Object> raw = new HashMap<>(Map.of("materialattr", 1, "operator", 9100041L));
        table.put("RAW", raw);

        // a column the first row lacks is not kept, one it has is null
        assertEquals(info(1, null), table.get("RAW"));
        // The earlier FG row comes back as the previous value of this put.
        assertEquals(info(4, 2), table.put("FG", info(4, 3)));
        table.get("FG").put("leadtime", 9);
        // Changing the map returned by get does not change the stored row, so a later get still
        // shows lead time 3.
        assertEquals(info(4, 3), table.get("FG"));
        assertNull(table.get("SUB"));

        table.clear();
        assertFalse(table.containsKey("FG"));
    }
}
