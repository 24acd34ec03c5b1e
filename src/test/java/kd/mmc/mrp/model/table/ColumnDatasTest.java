package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

class ColumnDatasTest {

    /** Rows whose MATERIAL is the given id, found by scanning the table. */
    private static List<Integer> rowsOf(AbstractResModelDataTable table, long material) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            if (Long.valueOf(material).equals(table.getValue("MATERIAL", i))) {
                rows.add(i);
            }
        }
        return rows;
    }

    @Test
    void aMaterialIdMeetsItsRowsAsLongTextOrDecimalAndRowsLockedLaterLeaveTheIndex() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        PlanTestEnv.fillTables(env);

        // BOMStructDataTable looks its MATERIAL index up with new BigDecimal(id) and with text.
        ColumnDatas bomMaterial = env.bomDatas().getCol("MATERIAL");
        List<Integer> fgBoms = rowsOf(env.bomDatas(), PlanTestEnv.FG);
        assertEquals(2, fgBoms.size());
        assertEquals(fgBoms, bomMaterial.get(PlanTestEnv.FG));
        assertEquals(fgBoms, bomMaterial.get(String.valueOf(PlanTestEnv.FG)));
        assertEquals(fgBoms, bomMaterial.get(new BigDecimal(PlanTestEnv.FG + ".0")));

        // The requirement table hands its live lock set to the index: a row locked after the
        // index was fetched no longer comes out of it.
        RequirementDataTable requires = env.requireDatas();
        ColumnDatas requireMaterial = requires.getCol("MATERIAL");
        List<Integer> fg = rowsOf(requires, PlanTestEnv.FG);
        assertEquals(2, fg.size());
        requires.lock(fg.get(0));
        assertEquals(fg.subList(1, 2), requireMaterial.get(new BigDecimal(PlanTestEnv.FG)));
    }
}
