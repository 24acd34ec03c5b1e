/*
 * Tests the supply table from fill through plan-info loading, occupation by demands, and
 * reservation mapping. fill tags rows that fall outside the plan and sets the internal bookkeeping
 * columns. lock and unlock move rows in and out of the material index and of the default fetch.
 * initReserveMapping and refreshReserveMapping total reservations per requirement bill entry and
 * take the part held outside the run off the requirement quantity. Each test uses its own
 * environment, and the requirement table must be filled before reservations are mapped.
 */
package kd.mmc.mrp.model.table.res;

import static kd.mmc.mrp.model.table.res.RequirementDataTableTest.day;
import static kd.mmc.mrp.PlanTestEnv.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.struct.ReserveData;

class SupplymentDataTableTest {

    private static final List<String> COLS = Arrays.asList("MATERIAL", "QTY", "DATE", "BILLID", "BILLENTRYID",
            "BILLNUMBER", "SUPPLYORGUNIT", "ISSTORAGEDATA");

    private static SupplymentDataTable filled(KDCloudMRPEnv env, Object[]... rows) {
        SupplymentDataTable table = env.supplyDatas();
        // A non-empty log would mean a row was rejected. Every test row here is expected to pass
        // the not-null check.
        StringBuilder log = table.fill(COLS, Arrays.asList(rows), PlanTestEnv.SRC_BILL, "9100452", "PTE-DS-SUP",
                "PTE-DS-SUP");
        assertEquals("", log.toString());
        return table;
    }

    @Test
    void fillTagsSuppliesAndADemandOccupiesSome() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        long org = PlanTestEnv.ORG;
        long org2 = PlanTestEnv.ORG2;
        // Row 1 has quantity 0, row 2 is stock held by ORG2, row 3 is dated October, and rows 1, 3
        // and 4 are all FG supplies.
        SupplymentDataTable table = filled(env,
                new Object[]{PlanTestEnv.RAW, 30, day("2025-06-15"), 9280801L, 9280811L, "PTE-SP-1", org, null},
                new Object[]{PlanTestEnv.FG, 0, day("2025-06-18"), 9280802L, 9280812L, "PTE-SP-2", org, null},
                new Object[]{PlanTestEnv.SUB, 12, day("2025-01-01"), 9280803L, 9280813L, "PTE-SP-3", org2, 1},
                new Object[]{PlanTestEnv.FG, 4, day("2025-10-01"), 9280804L, 9280814L, "PTE-SP-4", org, null},
                new Object[]{PlanTestEnv.FG, 8, day("2025-06-18"), 9280805L, 9280815L, "PTE-SP-5", org, null});

        // zero quantity (96), stock of an org outside the plan (85), a date past the outlook (86);
        // the plan keeps such rows with their code
        assertEquals(List.of("9100103:30:null", "9100101:0:96", "9100102:12:85", "9100101:4:86", "9100101:8:null"),
                rows(table, "MATERIAL", "QTY", "__EXCEPTIONNUMBER__"));
        // The first row starts at priority 1, unoccupied, with track number 0, and its internal
        // source quantity equals its quantity, 30.
        assertEquals("1:false:0:30", rows(table, "__PRIORITY_LEVEL__", "__IS_OCCUPIED__", "TRACKNUMBER",
                "__INTERNALE_SRC_QTY__").get(0));
        // plan info of the material in the supply org (none for ORG2)
        env.loadSupplyMaterialExtProps();
        // Each row gets MATERIALATTR and POSTPROCESSTIME from the plan info of its material in its
        // own supply org. Row 2 belongs to ORG2, which has no plan info, so both columns stay
        // null.
        assertEquals(List.of("1:1", "4:0", "null:null", "4:0", "4:0"), rows(table, "MATERIALATTR", "POSTPROCESSTIME"));

        // a demand (row 7) occupies two FG supplies: they leave the material index and the fetch
        table.lock(List.of(1, 4), 7);
        // Of the three FG supplies, rows 1 and 4 are locked, so only row 3 stays indexed.
        assertEquals(List.of(3), table.getCol("MATERIAL").get(PlanTestEnv.FG));
        assertEquals("true:7", rows(table, "__IS_OCCUPIED__", "__REQUIRE_IDX__").get(4));
        // The default fetch skips locked rows and returns only row 3. Passing true fetches all
        // three positions.
        assertEquals(1, table.fetchRow(List.of(1, 3, 4)).size());
        assertEquals(3, table.fetchRow(List.of(1, 3, 4), true).size());
        table.unlock(List.of(1));
        // Only row 1 is unlocked, so row 4 stays occupied and out of the index.
        assertEquals(List.of(1, 3), table.getCol("MATERIAL").get(PlanTestEnv.FG));
    }

    @Test
    void reservationsAgainstSuppliesOutsideTheRunReduceTheRequirement() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        long org = PlanTestEnv.ORG;
        RequirementDataTable require = env.requireDatas();
        // The FG demand has bill 9280701 and entry 9280711. The SUB demand has bill 9280702 and no
        // entry id.
        require.fill(Arrays.asList("MATERIAL", "QTY", "DATE", "BILLID", "BILLENTRYID", "PRODUCTIONORGUNIT"),
                Arrays.asList(new Object[]{PlanTestEnv.FG, 10, day("2025-06-20"), 9280701L, 9280711L, org},
                        new Object[]{PlanTestEnv.SUB, 5, day("2025-06-25"), 9280702L, null, org}),
                PlanTestEnv.SRC_BILL, "9100451", "PTE-DS-REQ", "PTE-DS-REQ");
        SupplymentDataTable supply = filled(env,
                new Object[]{PlanTestEnv.RAW, 30, day("2025-06-15"), 9280801L, 9280811L, "PTE-SP-1", org, null});

        // bill_obj, bill_id, billentry_id, bal_entryid, base_qty, isweak (ReserveUtil's layout)
        List<Object[]> reservations = Arrays.asList(
                new Object[]{PlanTestEnv.SRC_BILL, 9280701L, 9280711L, 9280899L, 4, false},
                new Object[]{PlanTestEnv.SRC_BILL, 9280701L, 9280711L, 9280899L, 3, true},
                new Object[]{PlanTestEnv.SRC_BILL, 9280702L, 0L, 9280899L, 0, false},
                new Object[]{PlanTestEnv.SRC_BILL, 9280799L, 0L, 9280899L, 2, false});
        supply.initReserveMapping(require, reservations);

        // Reservations are keyed by bill id and entry id joined with a hyphen.
        ReserveData reserved = supply.getR2Reserve().get("9280701-9280711");
        assertEquals("4:3", reserved.getReserveQty() + ":" + reserved.getWeakReserveQty());
        // Only the FG entry gets a mapping. The zero-quantity row and the unknown bill add
        // nothing.
        assertEquals(1, supply.getR2Reserve().size());
        // the 7 reserved on supplies the run does not hold are taken off the requirement (code 100)
        assertEquals(List.of("3:10:100", "5:null:null"), rows(require, "QTY", "__MERGE_REQQTY_", "EXCEPTIONNUMBER"));

        // a refresh counts the reservations anew, not on top of the first totals
        supply.refreshReserveMapping(require, reservations);
        reserved = supply.getR2Reserve().get("9280701-9280711");
        // The totals are still 4 and 3 and not 8 and 6, so the refresh resets the totals before it
        // counts again.
        assertEquals("4:3", reserved.getReserveQty() + ":" + reserved.getWeakReserveQty());
    }

    @Test
    void inACpsRunReservationsOfTheCoreBillReduceTheRequirement() {
        // A run log for the plan with type "B". The test name describes this as a CPS run.
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "B"));
        RequirementDataTable require = env.requireDatas();
        require.fill(Arrays.asList("MATERIAL", "QTY", "DATE", "BILLID", "BILLENTRYID", "COREBILLID",
                "COREBILLENTRYID", "PRODUCTIONORGUNIT"), List.<Object[]>of(new Object[]{PlanTestEnv.FG, 10,
                day("2025-06-20"), 9280701L, 9280711L, 9280601L, 9280611L, PlanTestEnv.ORG}),
                PlanTestEnv.SRC_BILL, "9100451", "PTE-DS-REQ", "PTE-DS-REQ");
        SupplymentDataTable supply = filled(env, new Object[]{PlanTestEnv.RAW, 30, day("2025-06-15"), 9280801L,
                9280811L, "PTE-SP-1", PlanTestEnv.ORG, null});

        // The reservation names the demand's core bill and core entry, not its own bill 9280701.
        supply.initReserveMapping(require, List.<Object[]>of(
                new Object[]{PlanTestEnv.SRC_BILL, 9280601L, 9280611L, 9280899L, 4, false}));
        // Trace: 10 - 4 = 6, with the original 10 kept as the merged requirement quantity.
        assertEquals(List.of("6:10"), rows(require, "QTY", "__MERGE_REQQTY_"));
    }
}
