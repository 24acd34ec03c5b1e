/*
 * Tests RequirementDataTable.fill on rows that fall outside the plan's organisations, outside its
 * outlook window, or among competing safety-stock rows. Such rows stay in the table tagged with an
 * exception number instead of being dropped. The test also checks the derived bill and source
 * columns and that lock removes a row from the material index. day is a shared date helper that
 * the other table tests import.
 */
package kd.mmc.mrp.model.table.res;

import static kd.mmc.mrp.PlanTestEnv.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class RequirementDataTableTest {

    /**
     * Parses in the JVM's default time zone. It turns the checked ParseException into an unchecked
     * exception, so the helper can be used inside array initialisers.
     */
    static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Test
    void fillTagsRowsOutOfOrgOrHorizonAndKeepsTheNearestSafetyStockRow() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        RequirementDataTable table = env.requireDatas();
        long org = PlanTestEnv.ORG;
        long org2 = PlanTestEnv.ORG2;
        // Labels mix lower and upper case, and fill accepts both.
        List<String> cols = Arrays.asList("material", "QTY", "DATE", "BILLID", "BILLNUMBER", "BILLENTRYSEQ",
                "PRODUCTIONORGUNIT", "SUPPLYORGUNIT", "REQUIRETYPE", "ISSTOCK");
        // Row 1 has supply org ORG2, row 2 is dated mid-September, and rows 3 and 4 are two
        // safety-stock rows for RAW.
        List<Object[]> rows = Arrays.asList(
                new Object[]{PlanTestEnv.FG, 10, day("2025-06-20"), 9280701L, "PTE-RQ-1", 1, org, org, "ORDER", null},
                new Object[]{PlanTestEnv.FG, 5, day("2025-06-22"), 9280702L, "PTE-RQ-2", 1, org, org2, "ORDER", null},
                new Object[]{PlanTestEnv.SUB, 7, day("2025-09-15"), 9280703L, "PTE-RQ-3", 1, org, org, "ORDER", null},
                new Object[]{PlanTestEnv.RAW, 20, day("2025-05-20"), 9280704L, "PTE-SS-1", 1, org, org, "SS", true},
                new Object[]{PlanTestEnv.RAW, 25, day("2025-06-10"), 9280705L, "PTE-SS-2", 1, org, org, "SS", true});
        StringBuilder log = table.fill(cols, rows, PlanTestEnv.SRC_BILL, "9100451", "PTE-DS-REQ", "PTE-DS-REQ");

        // another org's row and one past the 90-day outlook are kept with their codes (plan:
        // out-of-range bills are tagged); of the two safety-stock rows the one valid at the plan
        // date wins and the other one (8 days off) is tagged 123
        assertEquals("", log.toString());
        assertEquals(List.of("9100101:10:null", "9100101:5:83", "9100102:7:84", "9100103:20:null", "9100103:25:123"),
                rows(table, "MATERIAL", "QTY", "EXCEPTIONNUMBER"));
        // The require source joins bill number, entry seq, date as yyyyMMdd and row position. For
        // the first row that gives PTE-RQ-1_1_20250620_0.
        assertEquals(day("2025-06-20").getTime() + ":0:pte_srcbill:9100451:0:PTE-RQ-1_1_20250620_0", rows(table, "DATE",
                "__PRIORITY_LEVEL__", "BILL_ENTITY", "__MODEL_ID__", "CONFIGUREDCODE", "__REQUIRE_SOURCE__").get(0));

        // Rows 0 and 1 are the two FG demands.
        assertEquals(List.of(0, 1), table.getCol("MATERIAL").get(PlanTestEnv.FG));
        table.lock(0);
        // A locked row drops out of the material index, so FG lookups no longer find row 0.
        assertEquals(List.of(1), table.getCol("MATERIAL").get(PlanTestEnv.FG));
    }
}
