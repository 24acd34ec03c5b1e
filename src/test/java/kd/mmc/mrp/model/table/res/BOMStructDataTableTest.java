/*
 * Tests the BOM structure table through its own fill helper and through environments created with
 * a run configuration item set. The tests cover low-level codes with replacement groups and cycle
 * detection, BOM choice by organisation, version date and co-product type, and expansion of super
 * BOMs into order BOMs from demanded configurations. They also cover updates on compressed "tiny"
 * rows and index upkeep when plan info values are applied. Rows are always read back through the
 * table, mostly as colon-joined strings from PlanTestEnv.rows.
 */
package kd.mmc.mrp.model.table.res;

import static kd.mmc.mrp.model.table.res.RequirementDataTableTest.day;
import static kd.mmc.mrp.PlanTestEnv.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class BOMStructDataTableTest {

    /**
     * An extra material id. In the low-level code sets it appears as the string "9280104".
     */
    static final long M4 = 9280104L;
    static final long ORG = PlanTestEnv.ORG;

    /** Loads rows whose values follow the comma-separated column labels. */
    static BOMStructDataTable fill(KDCloudMRPEnv env, String cols, Object[]... rows) {
        BOMStructDataTable bom = env.bomDatas();
        StringBuilder log = bom.fill(Arrays.asList(cols.split(",")), Arrays.asList(rows), PlanTestEnv.BOM_BILL,
                "9100453", "PTE-DS-BOM", "PTE-DS-BOM");
        // Any rejected row would leave text in the log, so an empty log means every given row was
        // accepted.
        assertEquals("", log.toString());
        return bom;
    }

    /** The environment of RUN_LOG with the given run configuration item set. */
    static KDCloudMRPEnv createWithCfg(String item, String value) {
        // The configuration row is inserted before the environment is created and deleted right
        // after. Only the environment built here sees the item, and the finally block removes the
        // row even if creation throws.
        PlanTestEnv.load();
        ORM orm = ORM.create();
        DynamicObject config = orm.newDynamicObject("mrp_runconfig");
        config.set("number", item);
        config.set("param", value);
        orm.insert(config);
        try {
            return PlanTestEnv.create();
        } finally {
            orm.delete(config);
        }
    }

    @Test
    void lowLevelCodesSinkAReplacementGroupToItsLowestMemberAndRefuseACycle() {
        // benchmark self-replacement off: with it on, the query at BOMStructDataTable:1527 has a hidden operator
        KDCloudMRPEnv env = createWithCfg("ENABLE_NORMAL_REPLACE_FOR_BENCH_MARK_IS_SELF", "false");
        // The structure is FG to SUB, FG to M4 and SUB to RAW. M4 and RAW both carry replacement
        // plan 9280871, while the FG to SUB line has none.
        BOMStructDataTable bom = fill(env, "BOMID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT,REPLACEPLAN",
                new Object[]{9280811L, PlanTestEnv.FG, PlanTestEnv.SUB, 2, ORG, null},
                new Object[]{9280811L, PlanTestEnv.FG, M4, 1, ORG, 9280871L},
                new Object[]{9280812L, PlanTestEnv.SUB, PlanTestEnv.RAW, 3, ORG, 9280871L});
        bom.refreshLLC(false, null);
        // Without replacement groups the codes follow the tree depth: FG at level 0, SUB and M4 at
        // level 1, and RAW at level 2.
        assertEquals(List.of(Set.of("9100101"), Set.of("9100102", "9280104"), Set.of("9100103")), bom.getLLC());

        // M4 and RAW share replacement plan 9280871: M4 goes down to RAW's level
        bom.refreshLLC(true, null);
        assertEquals(List.of(Set.of("9100101"), Set.of("9100102"), Set.of("9100103", "9280104")), bom.getLLC());
        // Trace: M4 had level 1, and RAW in the same group has level 2, so the group is placed at
        // the deeper level 2.
        assertEquals(2, bom.getMaterialLLc("9280104", -1));

        // fill returns the same BOM table of this environment, so this row is added to the rows
        // above. RAW to FG closes the loop FG, SUB, RAW, FG.
        fill(env, "BOMID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT",
                new Object[]{9280813L, PlanTestEnv.RAW, PlanTestEnv.FG, 1, ORG});
        MRPBizException e = assertThrows(MRPBizException.class, () -> bom.refreshLLC(false, null));
        assertEquals("BOM_CYCLE_ERROR", e.getErrorCode().getCode());
    }

    @Test
    void aDemandGetsTheBomOfItsOrgWithTheVersionValidAtItsDate() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        ORM orm = ORM.create();
        // Version 9280851 takes effect on 2025-01-01 and 9280852 on 2025-07-01. A demand dated
        // 2025-06-20 can only match the first.
        for (Object[] v : new Object[][]{{9280851L, "2025-01-01"}, {9280852L, "2025-07-01"}}) {
            DynamicObject version = orm.newDynamicObject("pdm_bomversion");
            version.set("id", v[0]);
            version.set("effectdate", day((String) v[1]));
            orm.save(version);
        }
        // Row 0 belongs to ORG2, row 1 is a co-product row, row 2 uses the July version, and row 3
        // is the only ORG row valid on 2025-06-20.
        BOMStructDataTable bom = fill(env, "BOMID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT,BOMVERSION,COPTYPE",
                new Object[]{9280811L, PlanTestEnv.FG, PlanTestEnv.SUB, 2, PlanTestEnv.ORG2, 9280851L, null},
                new Object[]{9280812L, PlanTestEnv.FG, PlanTestEnv.RAW, 1, ORG, 9280851L, "1"},
                new Object[]{9280813L, PlanTestEnv.FG, PlanTestEnv.SUB, 2, ORG, 9280852L, null},
                new Object[]{9280814L, PlanTestEnv.FG, PlanTestEnv.SUB, 2, ORG, 9280851L, null});
        RequirementDataTable require = env.requireDatas();
        require.fill(Arrays.asList("MATERIAL", "QTY", "DATE", "PRODUCTIONORGUNIT", "SUPPLYORGUNIT"), Arrays.asList(
                new Object[]{PlanTestEnv.FG, 1, day("2025-06-20"), ORG, ORG},
                new Object[]{PlanTestEnv.FG, 1, day("2025-06-20"), ORG, PlanTestEnv.ORG2}),
                PlanTestEnv.SRC_BILL, "9100451", "PTE-DS-REQ", "PTE-DS-REQ");

        // the co-product row is left out; version 9280852 takes effect only in July
        List<Integer> boms = bom.getCol("MATERIAL").get(PlanTestEnv.FG);
        assertEquals(3, bom.searchBOM(boms, require.fetchRow(0)));
        // The second demand differs only in its supply org, ORG2, and gets row 0, the ORG2 BOM.
        // Its supply org, not its production org, decides the BOM found here.
        assertEquals(0, bom.searchBOM(boms, require.fetchRow(1)));
    }

    @Test
    void superBomsAreHeldBackAndYieldOrderBomsForTheDemandedConfiguration() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        // Three entries belong to super BOM 9280831. The entry with a null configured code is
        // common to every configuration, and the other two carry codes 9280861 and 9280862. The
        // fourth row is an ordinary SUB BOM.
        BOMStructDataTable bom = fill(env,
                "BOMID,ENTRYID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT,ENTRYCONFIGUREDCODE,ISSUPERBOM",
                new Object[]{9280831L, 9280841L, PlanTestEnv.FG, PlanTestEnv.SUB, 2, ORG, null, true},
                new Object[]{9280831L, 9280842L, PlanTestEnv.FG, PlanTestEnv.RAW, 1, ORG, 9280861L, true},
                new Object[]{9280831L, 9280843L, PlanTestEnv.FG, PlanTestEnv.RAW, 5, ORG, 9280862L, true},
                new Object[]{9280832L, 9280844L, PlanTestEnv.SUB, PlanTestEnv.RAW, 3, ORG, null, null});
        // Only the ordinary row is stored at fill time. The super BOM entries are kept aside until
        // genOrderBomByConfig runs.
        assertEquals(1, bom.size());

        // a demand asks for configuration 9280861 in ORG ("code-org")
        MRPCacheManager.getInst().putSubData(env, MRPRuntimeConsts.getRequireConfigKey(env.getMRPContextId()),
                "9280861", "[\"9280861-" + ORG + "\"]");
        bom.genOrderBomByConfig();
        // entries without a code or with this one become the order BOM; the other entry returns as is
        String[] cols = {"ENTRYID", "CHILDQTY", "CONFIGUREDCODE", "__SUPER_BOMID__", "ISSUPERBOM"};
        // The ordinary row stays first. The rows added by genOrderBomByConfig are sorted before
        // the comparison, so the check does not depend on the order in which they are appended.
        List<String> rows = firstThenSorted(rows(bom, cols));
        // The generated order BOM rows take code 9280861, record 9280831 as their super BOM and
        // are no longer super BOMs. Entry 9280843 keeps code 0 and ISSUPERBOM true.
        assertEquals(List.of("9280844:3:0:null:null", "9280841:2:9280861:9280831:false",
                "9280842:1:9280861:9280831:false", "9280843:5:0:null:true"), rows);
    }

    /** The first row, then the others sorted. */
    private static List<String> firstThenSorted(List<String> rows) {
        // Sorts the tail in place through the subList view with natural String order, so the list
        // passed in is changed and then returned.
        rows.subList(1, rows.size()).sort(null);
        return rows;
    }

    @Test
    void anUpdateOfATinyRowIsReadBackFromThatRow() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        BOMStructDataTable bom = env.bomDatas();
        Map<String, Integer> col = bom.getColIdx();
        Object[] row = new Object[col.size()];
        row[col.get("BOMID")] = 9280811L;
        row[col.get("MATERIAL")] = PlanTestEnv.FG;
        row[col.get("CHILDMATERIAL")] = PlanTestEnv.SUB;
        // With -1 as the original, the row is stored in full, and its position is returned.
        int orig = bom.zipFill(row, -1);
        Object[] same = row.clone();
        same[col.get("CHILDMATERIAL")] = PlanTestEnv.RAW;
        // The copy differs only in CHILDMATERIAL, and passing the first row's position stores it
        // as a tiny row against that original.
        int tiny = bom.zipFill(same, orig);

        // a tiny row holds only the columns that differ and points at its original row; an update
        // of any other column is kept for the tiny row alone
        bom.updateValue("ISREPLACEPLANMM", tiny, true);
        // The original still reads null for the updated column, and the tiny row reads true. The
        // value was kept for the tiny row and not written into the original row.
        assertEquals(List.of("9100101:9100102:null", "9100101:9100103:true"),
                rows(bom, "MATERIAL", "CHILDMATERIAL", "ISREPLACEPLANMM"));
    }

    @Test
    void planInfoValuesAppliedToBomRowsEnterTheColumnIndex() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        BOMStructDataTable bom = fill(env, "BOMID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT",
                new Object[]{9280811L, PlanTestEnv.FG, PlanTestEnv.RAW, 1, ORG});
        // Before plan info is applied, MATERIALATTR is null, so row 0 is indexed under the null
        // key.
        assertEquals(List.of(0), bom.getCol("MATERIALATTR").get(null));

        // a value filled in from plan info moves the row within the column's index
        bom.applyColValues(Map.of(0, Map.of("MATERIALATTR", 1)));
        assertEquals(List.of(0), bom.getCol("MATERIALATTR").get(1));
        // The row is removed from its old null key and not just added under the new key 1.
        assertEquals(List.of(), bom.getCol("MATERIALATTR").get(null));
    }
}
