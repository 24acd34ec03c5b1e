/*
 * Sets up a replacement plan on one BOM, builds its ReplaceStruct and fills a requirement table,
 * then checks what ReplaceUtil derives from them. Each test shares the same path: bomDatas is
 * filled and initReplaceInfo builds the structure, which is read back by the BOM and plan key;
 * requirements are attached to it row by row and the stale members are pruned. The tests then read
 * the material collection, compute a replacement quantity, restore plan orders from the structure
 * and create replacement logs, all against the same environment.
 */
package kd.mmc.mrp.model.table.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

class ReplaceUtilTest {

    static final long M4 = 9280104L;
    static final long M5 = 9280105L;
    static final long M6 = 9280106L;
    /**
     * Kept as strings because getReplaceKey takes them so; the setup parses them with Long.valueOf
     * for the table cells.
     */
    static final String BOM = "9280811";
    static final String PLAN = "9280871";

    private KDCloudMRPEnv env;
    private ReplaceStruct struct;
    private RequirementDataTable require;

    /**
     * FG's BOM 9280811 with replacement plan 9280871: SUB (priority 1) may be replaced by RAW
     * with M4 and M6 (priority 2) or by M5 (priority 3); the balance made requirements for SUB, RAW
     * and M4 (usages 2, 3 and 6; RAW in kg, the others in pieces).
     */
    @BeforeEach
    void replacementPlanOfABomAndTheRequirementsOfItsMaterials() {
        env = PlanTestEnv.create();
        ((PlanModel) env.getService(PlanModel.class)).getPlan().set("isreplace", true);
        long fg = PlanTestEnv.FG;
        long org = PlanTestEnv.ORG;
        Long bom = Long.valueOf(BOM);
        Long plan = Long.valueOf(PLAN);
        BOMStructDataTable bomTable = env.bomDatas();
        // ISREPLACEPLANMM is true on the first row of each priority (1, 2, 3) and false on M4 and
        // M6, which join priority 2 beside RAW.
        bomTable.fill(Arrays.asList(("BOMID,MATERIAL,CHILDMATERIAL,CHILDQTY,PRODUCTORGUNIT,REPLACEPLAN,"
                + "REPLACEPRIORITY,ISREPLACEPLANMM").split(",")), Arrays.asList(
                new Object[]{bom, fg, PlanTestEnv.SUB, 2, org, plan, 1, true},
                new Object[]{bom, fg, PlanTestEnv.RAW, 3, org, plan, 2, true},
                new Object[]{bom, fg, M4, 6, org, plan, 2, false},
                new Object[]{bom, fg, M6, 6, org, plan, 2, false},
                new Object[]{bom, fg, M5, 1, org, plan, 3, true}),
                PlanTestEnv.BOM_BILL, "9100453", "PTE-DS-BOM", "PTE-DS-BOM");
        // Must run before getMainMaterialGroup, which is read on the next line.
        bomTable.initReplaceInfo(false);
        struct = bomTable.getMainMaterialGroup().get(MRPRuntimeConsts.getReplaceKey(BOM, PLAN));

        require = env.requireDatas();
        Date date = new Date(1750377600000L); // 2025-06-20
        // __CHILDQTY__ repeats each material's BOM usage (2, 3, 6) on its requirement row; the
        // three rows get indices 0, 1 and 2 in this order.
        require.fill(Arrays.asList(("MATERIAL,QTY,DATE,PRODUCTIONORGUNIT,BASEUNIT,REPLACEPLAN,REPLACEPRIORITY,"
                + "__CHILDQTY__").split(",")), Arrays.asList(
                new Object[]{PlanTestEnv.SUB, 10, date, org, PlanTestEnv.UNIT_PCS, plan, 1, 2},
                new Object[]{PlanTestEnv.RAW, 15, date, org, PlanTestEnv.UNIT_KG, plan, 2, 3},
                new Object[]{M4, 30, date, org, PlanTestEnv.UNIT_PCS, plan, 2, 6}), PlanTestEnv.SRC_BILL, "9100451",
                "PTE-DS-REQ", "PTE-DS-REQ");
    }

    /**
     * Offers each requirement row to the structure in table order, then prunes the members that
     * matched no row, so M5 and M6 drop out.
     */
    private void attachRequirements() {
        for (int i = 0; i < require.size(); i++) {
            ReplaceUtil.initRequireData4Replace(struct, require.fetchRow(i));
        }
        // Must follow the loop, since a member counts as invalid only once every row has had its
        // chance to attach.
        ReplaceUtil.removeInvalidationData(struct);
    }

    @Test
    void theStructureKeepsTheMaterialsThatGotARequirement() {
        ReplaceMaterialStruct main = struct.getMainReplaceM();
        assertEquals("9100102:1", main.getMaterial() + ":" + main.getPriority());
        // a requirement row may hold the structure as JSON text; before requirements are attached
        String text = JSON.toJSONString(struct, SerializerFeature.WriteMapNullValue);
        require.fetchRow(0).update("__REPLACE_STRUCT__", text);
        // Before attaching, either form yields all five materials of the plan.
        assertEquals(Set.of("9100102", "9100103", "9280104", "9280105", "9280106"),
                ReplaceUtil.getReplaceMaterialCol(require.fetchRow(0)));
        // or as the structure itself
        require.fetchRow(0).update("__REPLACE_STRUCT__", struct);
        assertEquals(5, ReplaceUtil.getReplaceMaterialCol(require.fetchRow(0)).size());

        attachRequirements();
        // After attaching, only the materials that have a row remain: the priority-1 material, RAW
        // and M4.
        assertEquals(Set.of("9100102", "9100103", "9280104"), ReplaceUtil.getReplaceMaterialCol(struct));
        ReplaceMaterialStruct rep = struct.getReplaceMs().get(0);
        // Traced: the main material holds row 0, the priority-2 replacement holds row 1, and M4 is
        // its only extra material, bound to row 2.
        assertEquals("0:1:[9280104]:2", main.getRequireRowData().getRowIdx() + ":" + rep.getRequireRowData().getRowIdx()
                + ":" + rep.getRepMaterials().keySet() + ":" + rep.getRepMaterials().get("9280104").getRowIdx());
    }

    @Test
    void replacementQuantitiesFollowTheUsagesAndUnusedReplacementsGetZeroRows() {
        attachRequirements();
        // 7 x 6 / 4 = 10.5 pieces, rounded to the unit's precision 0
        assertEquals("11", ReplaceUtil.calcReplaceMaterialQty(new BigDecimal(7), new BigDecimal(4), require.fetchRow(2),
                env).toString());

        // Restoring from row 0 with a total of ten keeps that row at 10; each replacement that got
        // no quantity comes back as a zero row flagged __ISDEPENDENT__, while the main row leaves
        // that flag unset.
        List<RequireRowData> restored = ReplaceUtil.restorePlanOrderByReplaceLog(List.of(require.fetchRow(0)), struct,
                BigDecimal.TEN, env);
        List<String> rows = new ArrayList<>();
        for (RequireRowData row : restored) {
            rows.add(row.getValue("MATERIAL") + ":" + row.getValue("QTY") + ":" + row.getValue("__ISDEPENDENT__"));
        }
        assertEquals(List.of("9100102:10:null", "9100103:0:true", "9280104:0:true"), rows);

        // Given row 1 and a total of ten, the log records RAW as the replacement material, the
        // row's quantity 15 as repqty, ten as sumrqty and the plan id.
        List<DynamicObject> logs = ReplaceUtil.createReplaceLog(env, struct, List.of(require.fetchRow(1)),
                BigDecimal.TEN);
        DynamicObject log = logs.get(0);
        assertEquals(env.getRunLogNumber() + ":9100103:15:10:9280871", log.get("runlogno") + ":"
                + log.get("repmaterial") + ":" + log.get("repqty") + ":" + log.get("sumrqty") + ":"
                + log.get("replace"));
        // One requirement row given gives one log.
        assertEquals(1, logs.size());
    }
}
