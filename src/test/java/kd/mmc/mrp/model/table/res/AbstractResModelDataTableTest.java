/*
 * Tests the shared fill path of the result tables through the supply and requirement tables. Raw
 * value rows are normalised and defaulted before the not-null check. Rows failing that check are
 * dropped and reported in the returned log, and rows that pass go through afterFillRow before they
 * are stored. Each test builds a fresh environment, so no table content is shared between them.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class AbstractResModelDataTableTest {

    @Test
    void anInventoryRowGetsThePlanDateBeforeTheNotNullCheckAndARowWithoutBillIdIsLogged() throws Exception {
        KDCloudMRPEnv env = PlanTestEnv.create();
        SupplymentDataTable supplies = env.supplyDatas();
        // Column labels are given in lower case here, but the values are read back under
        // upper-case names, so fill matches labels regardless of case.
        List<String> cols = Arrays.asList("material", "qty", "date", "billid", "billnumber", "billentryseq",
                "supplyorgunit", "isstoragedata");
        long june10 = new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-10").getTime();
        List<Object[]> rows = new ArrayList<>();
        // The inventory row gives its material as a String and its quantity as an int with no
        // date. The assertions below expect a Long material, a BigDecimal quantity and the plan
        // date.
        rows.add(new Object[]{String.valueOf(PlanTestEnv.RAW), 7, null, 9500101L, "PTE-INV-1", 1, PlanTestEnv.ORG, 1});
        // This row has a date but a null BILLID, so it fails the not-null check and must not be
        // stored.
        rows.add(new Object[]{PlanTestEnv.RAW, 5, june10, null, "PTE-PO-9", 1, PlanTestEnv.ORG, 0});

        StringBuilder log = supplies.fill(cols, rows, PlanTestEnv.SRC_BILL, String.valueOf(PlanTestEnv.DS_SUPPLY),
                "PTE-DS-SUP", "PTE-DS-SUP");

        // The inventory row is stored with DATE = plan date and its values converted to the
        // not-null classes; the row without BILLID is left out and logged as logo + column.
        assertEquals(1, supplies.size());
        // 2025-06-02 is the plan date of the test environment. The inventory row's null date was
        // replaced with it before the not-null check, or the row would have been rejected.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-02").getTime(), supplies.getValue("DATE", 0));
        assertEquals(PlanTestEnv.RAW, supplies.getValue("MATERIAL", 0));
        assertEquals(new BigDecimal(7), supplies.getValue("QTY", 0));
        Map<String, Integer> colIdx = supplies.getColIdx();
        // The expected log line is rebuilt from an array that holds only the rejected row's
        // material, bill number and entry sequence. It is followed by the missing column name and
        // a newline.
        Object[] rejected = new Object[colIdx.size()];
        rejected[colIdx.get("MATERIAL")] = PlanTestEnv.RAW;
        rejected[colIdx.get("BILLNUMBER")] = "PTE-PO-9";
        rejected[colIdx.get("BILLENTRYSEQ")] = 1;
        assertEquals(supplies.getLogo(rejected) + "BILLID\n", log.toString());
    }

    @Test
    void requirementRowsAreIndexedAndNumberedAfterAfterFillRow() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        RequirementDataTable requires = env.requireDatas();
        // The standard requirement data set of PlanTestEnv loads three rows, as the size check
        // below confirms.
        PlanTestEnv.fill(env, requires, PlanTestEnv.DS_REQUIRE);

        // afterFillRow defaults the indexed __PRIORITY_LEVEL__ to 0 and ends __REQUIRE_SOURCE__
        // with size(), the position the row is then stored at.
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < requires.size(); i++) {
            all.add(i);
            // Each row's source key ends with "_" plus its own position: 0, 1 and 2 for the three
            // rows.
            assertTrue(((String) requires.getValue("__REQUIRE_SOURCE__", i)).endsWith("_" + i));
        }
        assertEquals(3, all.size());
        // All three positions sit under the key 0 in the priority index, which shows the default
        // was written before the row entered the index.
        assertEquals(all, requires.getCol("__PRIORITY_LEVEL__").get(0));
    }
}
