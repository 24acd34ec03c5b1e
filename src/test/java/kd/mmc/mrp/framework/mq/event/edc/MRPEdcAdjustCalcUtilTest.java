/*
 * Drives MRPEdcAdjustCalcUtil.innerExecuteImpl over supply details placed in the run cache and
 * checks the adjustment suggestions it hands to a save consumer. Before all tests, a plan copy is
 * saved with one adjustment result row per bill type, together with one run log. Each test builds
 * an environment on that shared run log and caches details per material. It then runs the
 * calculation for a chosen material set and inspects either the stored mrp_adjustsuggest rows or
 * the sizes of the batches the consumer receives.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class MRPEdcAdjustCalcUtilTest {

    /**
     * Id given to the saved plan copy; the run log created before all tests points to this plan.
     */
    private static final long EDC_PLAN = 9400502L;

    /**
     * Suggestion texts as the cached details carry them; the saved rows show advance, delay and
     * cancel as result codes 2, 1 and 0.
     */
    private static final String ADVANCE = "建议提前";
    private static final String DELAY = "建议延后";
    private static final String CANCEL = "建议取消";

    /**
     * Run log of the plan copy, shared by both tests; the first test finds its saved rows by this
     * id as plannum.
     */
    private static long runLogId;

    /**
     * A copy of the fixture plan whose adjustment results allow cancel and advance ("0,2") for
     * purchase orders (strategy B) and delay ("1") for the test's own orders (strategy A); the
     * purchase order, bill types and the org's field name parameter come from edc-env.json.
     */
    @BeforeAll
    static void storeEdcPlan() throws IOException {
        PlanTestEnv.load();
        try (Reader in = new InputStreamReader(MRPEdcAdjustCalcUtilTest.class.getResourceAsStream("edc-env.json"),
                StandardCharsets.UTF_8)) {
            DataLoader.load(in);
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(PlanTestEnv.PLAN, "mrp_planprogram");
        plan.set("id", EDC_PLAN);
        plan.set("number", "PTE-PLAN-EDC");
        // Cleared so the copy carries only the two result rows added below, whatever result rows
        // the fixture plan had.
        plan.getDynamicObjectCollection("rearentryentity").clear();
        // The allowed codes "0,2," end in a comma; purchase-order advance and cancel details are
        // generated, while the delay detail is not.
        result(plan, "pm_purorderbill", "0,2,", "B");
        result(plan, "pte_mftorder", "1", "A");
        ORM.create().save(plan);
        runLogId = PlanTestEnv.newRunLog(EDC_PLAN, "A");
    }

    /**
     * Adds one adjustment result row. The bill type and the supply resource config are loaded as
     * base data, resultType lists the allowed result codes separated by commas, and the strategy
     * reappears as adjuststrategy on that bill type's saved suggestions.
     */
    private static void result(DynamicObject plan, String billType, String resultType, String strategy) {
        DynamicObject row = plan.getDynamicObjectCollection("rearentryentity").addNew();
        row.set("entryentitytype", BusinessDataServiceHelper.loadSingle(billType, "bos_entityobject"));
        row.set("supplyres", BusinessDataServiceHelper.loadSingle(PlanTestEnv.DS_SUPPLY, "mrp_resource_dataconfig"));
        row.set("resulttype", resultType);
        row.set("adjuststrategy", strategy);
    }

    /**
     * Epoch millis of midnight in the JVM's default zone; the saved suggestdate is later formatted
     * with a SimpleDateFormat in that same default zone.
     */
    private static long day(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A cached supply detail of a bill line, tagged with the plan's tag. */
    private static Map<String, Object> detail(String suggest, String billType, long billId, String billNo, int seq,
            long material, String supplyQty) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("adjustsuggest", suggest);
        detail.put("supplybillf7", billType);
        // Tags the detail with the plan's tag; the first test removes this key from one detail,
        // and that detail yields no suggestion.
        detail.put("cache_supplantag", String.valueOf(PlanTestEnv.PLAN_TAG));
        detail.put("supplybillid", billId);
        detail.put("supplybillno", billNo);
        // Entry id built from bill id and sequence, e.g. 9400801 and 2 give 94008012, so each line
        // of one bill gets its own entry id.
        detail.put("supplybillentryid", billId * 10 + seq);
        detail.put("supplybillentryseq", seq);
        detail.put("supplyorg", PlanTestEnv.ORG);
        detail.put("material", material);
        detail.put("supplyqty", new BigDecimal(supplyQty));
        detail.put("supplydate", day("2025-06-15"));
        return detail;
    }

    /**
     * Passes the util's own getResultType and genMaterialBaseUnit, the env's log recorder, the
     * given material set and save consumer; the remaining two arguments are fixed at 1 and a
     * supplier of 0.
     */
    private static void run(KDCloudMRPEnv env, Set<String> materials, Consumer<Set<DynamicObject>> save) {
        MRPEdcAdjustCalcUtil.innerExecuteImpl(env, 1, () -> 0L, env::createLogRecorder,
                MRPEdcAdjustCalcUtil::getResultType, () -> materials, MRPEdcAdjustCalcUtil::genMaterialBaseUnit, save);
    }

    @Test
    void suggestionsAreBuiltFromTheCachedDetailsSavedAndFilledFromTheirPurchaseOrders() {
        KDCloudMRPEnv env = PlanTestEnv.create(runLogId);
        Map<String, Object> advance = detail(ADVANCE, "pm_purorderbill", 9400801L, "PTE-PO-A", 1, PlanTestEnv.RAW, "30");
        advance.put("adjustdate", day("2025-06-10"));
        // Cancel with adjust quantity 0 is saved with quantity 12, the supply quantity, and with
        // no suggest date although an adjust date is set.
        Map<String, Object> cancel = detail(CANCEL, "pm_purorderbill", 9400801L, "PTE-PO-A", 2, PlanTestEnv.RAW, "12");
        cancel.put("adjustqty", BigDecimal.ZERO);
        cancel.put("adjustdate", day("2025-06-30"));
        // not generated: a result type the plan does not allow, an untagged supply, a kit supply
        Map<String, Object> delay = detail(DELAY, "pm_purorderbill", 9400801L, "PTE-PO-A", 3, PlanTestEnv.RAW, "5");
        Map<String, Object> untagged = detail(ADVANCE, "pm_purorderbill", 9400801L, "PTE-PO-A", 4, PlanTestEnv.RAW, "5");
        untagged.remove("cache_supplantag");
        Map<String, Object> kit = detail(ADVANCE, "pm_purorderbill", 9400801L, "PTE-PO-A", 5, PlanTestEnv.RAW, "5");
        kit.put("copsupply", 1);
        // All five details sit under RAW; only the advance and cancel ones reach the saved rows.
        MRPCacheManager.getInst().putMaterialDetails(env, String.valueOf(PlanTestEnv.RAW),
                Arrays.asList(advance, cancel, delay, untagged, kit));
        // Delay on the test's own order type, allowed by that type's result row "1": saved with
        // adjust quantity 4 rather than supply quantity 6, and with its adjust date.
        Map<String, Object> orderDelay = detail(DELAY, "pte_mftorder", 9400821L, "PTE-MO-1", 1, PlanTestEnv.FG, "6");
        orderDelay.put("adjustqty", new BigDecimal("4"));
        orderDelay.put("adjustdate", day("2025-07-01"));
        // a special material of type "2" is generated whatever its suggestion and keeps quantity 0
        Map<String, Object> special = detail("", "pte_mftorder", 9400822L, "PTE-MO-2", 1, PlanTestEnv.FG, "5");
        special.put("specialmatadjusttype", "2");
        MRPCacheManager.getInst().putMaterialDetails(env, String.valueOf(PlanTestEnv.FG), Arrays.asList(orderDelay, special));

        // RAW comes first and FG second in the ordered set; entryseq counts 1, 2 for the RAW rows
        // and starts again at 1, 2 for the FG rows.
        run(env, new LinkedHashSet<>(Arrays.asList(String.valueOf(PlanTestEnv.RAW), String.valueOf(PlanTestEnv.FG))),
                set -> {
                    // Saves each batch the util hands over, then empties the set it was given.
                    SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
                    set.clear();
                });

        // Each saved row becomes a key of bill number and line number and a space-joined string of
        // the checked fields. A single map comparison then checks all four rows and shows that no
        // other row was saved.
        Map<String, String> saved = new HashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject edc : QueryServiceHelper.query("mrp_adjustsuggest",
                "billno, lineno, adjustsuggest, qty, suggestdate, adjustdatetype, adjuststrategy, supplier, purchaser, entryseq, baseunit",
                new QFilter("plannum", "=", runLogId).toArray())) {
            // Trailing zeros are stripped so a stored 30.0000 reads 30, and a missing suggest date
            // reads "-".
            saved.put(edc.getString("billno") + "/" + edc.getInt("lineno"), String.join(" ", edc.getString("adjustsuggest"),
                    edc.getBigDecimal("qty").stripTrailingZeros().toPlainString(),
                    edc.getDate("suggestdate") == null ? "-" : format.format(edc.getDate("suggestdate")),
                    edc.getString("adjustdatetype"), edc.getString("adjuststrategy"), edc.getString("supplier"),
                    edc.getString("purchaser"), edc.getString("entryseq"), edc.getString("baseunit")));
        }
        // The run log number prefixes each entryseq, e.g. the number followed by "-1".
        String run = env.getRunLogNumber();
        Map<String, String> expected = new HashMap<>();
        // Purchase-order rows carry date type "PTE delivery date", supplier 9400851 and purchaser
        // 9100041, matching the purchase order data from edc-env.json, with strategy B from the
        // plan's result row.
        expected.put("PTE-PO-A/1", "2 30 2025-06-10 PTE delivery date B 9400851 9100041 " + run + "-1 " + PlanTestEnv.UNIT_KG);
        expected.put("PTE-PO-A/2", "0 12 - PTE delivery date B 9400851 9100041 " + run + "-2 " + PlanTestEnv.UNIT_KG);
        // Own-order rows keep null for date type, supplier and purchaser.
        expected.put("PTE-MO-1/1", "1 4 2025-07-01 null A null null " + run + "-1 " + PlanTestEnv.UNIT_PCS);
        // The special material keeps its empty suggestion, quantity 0 and no date.
        expected.put("PTE-MO-2/1", " 0 - null A null null " + run + "-2 " + PlanTestEnv.UNIT_PCS);
        assertEquals(expected, saved);
    }

    @Test
    void suggestionsReachTheSaveConsumerInBatchesOf5000() {
        KDCloudMRPEnv env = PlanTestEnv.create(runLogId);
        List<Map<String, Object>> details = new ArrayList<>();
        // 5001 special-material details of one bill, all of type "1", each with an empty
        // suggestion, and every one of them becomes a suggestion.
        for (int i = 1; i <= 5001; i++) {
            Map<String, Object> special = detail("", "pte_mftorder", 9400823L, "PTE-MO-3", i, PlanTestEnv.SUB, "1");
            special.put("specialmatadjusttype", "1");
            details.add(special);
        }
        MRPCacheManager.getInst().putMaterialDetails(env, String.valueOf(PlanTestEnv.SUB), details);
        List<Integer> batches = new ArrayList<>();
        run(env, new LinkedHashSet<>(Arrays.asList(String.valueOf(PlanTestEnv.SUB))), set -> {
            batches.add(set.size());
            set.clear();
        });
        // The 5001 suggestions arrive as a full batch of 5000 followed by a remainder of 1.
        assertEquals(Arrays.asList(5000, 1), batches);
    }
}
