/*
 * Test helper: a planning environment built by the module itself on the data of plan-env.json.
 * load() puts that file into the stand-in store once per JVM. It holds two orgs (ORG plans and
 * demands, ORG2 is outside the plan), units with precision, three materials (FG made of 2 SUB and
 * 1.5 RAW, SUB made of 3 RAW) with material plan info (attribute 4 = made, 1 = purchased; lead
 * time, interval period, planner, plan tag), the approved plan program PLAN (MRP, outlook 90 days,
 * one demand-org row for ORG with stock-supply strategy STRATEGY, one supply priority row for the
 * supply data source, a demand group, a date and an entity priority factor, a split strategy for
 * the source bill), the unapproved plan DRAFT_PLAN, the demand, supply and BOM models
 * (mrp_resourceregister_cf; the demand model names the BOM model as its related resource), the
 * demand-to-supply mapping, three data sources with their field transfers (DS_REQUIRE and
 * DS_SUPPLY read the bill entity pte_srcbill, filtered on billtype D / P; DS_BOM reads pte_bom), a
 * snapshot data version with one active history entry, and three run logs on PLAN: RUN_LOG (run
 * type A), ASS_RUN_LOG (run type ASS, source run RUN_LOG) and the earlier run HIS_RUN_LOG
 * (PTE-RUN-H1, which bill PTE-SO-2 names in its runlog field). Plan date 2025-06-02; demands FG 10
 * on 06-20 and SUB 5 on 06-25 (PTE-SO-1), FG 4 on 07-10 (PTE-SO-2); supplies RAW 30 on 06-15 and
 * FG 3 on 06-18 (PTE-PO-1).
 *
 * create(runLogId) builds the environment as the module does: MRPIntegrateFactory.createMRPEnv on
 * the stored run log, then initRuntimeEnv, which registers the run log, configuration, caches, the
 * plan model and the demand, BOM and supply data models with their empty tables. fill loads one
 * data source into a table the way the steps outside the module do: KDCloudDataFetcher.fetchDatas
 * with the table's columns, then AbstractResModelDataTable.fill. The store is shared by every test
 * of the JVM: a test that writes step logs, deletes its run log or takes the plan lock should run
 * on its own newRunLog (or copyPlan), and should not change the fixture's records.
 */
package kd.mmc.mrp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataLoader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

public final class PlanTestEnv {

    public static final long ORG = 9100001L;
    public static final long ORG2 = 9100002L;
    public static final long UNIT_PCS = 9100011L;
    public static final long UNIT_KG = 9100012L;
    public static final long PLAN_TAG = 9100061L;
    public static final long DEMAND_GROUP = 9100071L;
    public static final long PRIORITY_TYPE = 9100081L;
    public static final long INV_TYPE_USABLE = 9100091L;
    public static final long INV_TYPE_BLOCKED = 9100092L;
    public static final long INV_STATUS_NORMAL = 9100093L;
    public static final long INV_STATUS_FROZEN = 9100094L;
    public static final long WAREHOUSE = 9100095L;
    public static final long WAREHOUSE_CENTRE = 9100096L;
    public static final long FG = 9100101L;
    public static final long SUB = 9100102L;
    public static final long RAW = 9100103L;
    public static final long REG_REQUIRE = 9100301L;
    public static final long REG_SUPPLY = 9100302L;
    public static final long REG_BOM = 9100303L;
    public static final long TRANSFER_R2S = 9100403L;
    public static final long DS_REQUIRE = 9100451L;
    public static final long DS_SUPPLY = 9100452L;
    public static final long DS_BOM = 9100453L;
    public static final long PLAN = 9100501L;
    public static final long DRAFT_PLAN = 9100502L;
    public static final long ORG_ENTRY = 9100511L;
    public static final long SUPPLY_PRIORITY_ENTRY = 9100521L;
    public static final long STRATEGY = 9100601L;
    public static final long DATA_VERSION = 9100901L;
    public static final long HIS_ENTRY_ACTIVE = 9100912L;
    public static final long RUN_LOG = 9100951L;
    public static final long ASS_RUN_LOG = 9100952L;
    public static final long HIS_RUN_LOG = 9100953L;
    public static final String SRC_BILL = "pte_srcbill";
    public static final String BOM_BILL = "pte_bom";

    private static boolean loaded;

    private PlanTestEnv() {
    }

    /** Loads plan-env.json into the store, once per JVM. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try (Reader in = new InputStreamReader(PlanTestEnv.class.getResourceAsStream("plan-env.json"),
                StandardCharsets.UTF_8)) {
            DataLoader.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = true;
    }

    /** The environment of RUN_LOG after initRuntimeEnv. */
    public static KDCloudMRPEnv create() {
        return create(RUN_LOG);
    }

    /** The environment the module creates for the stored run log, after initRuntimeEnv. */
    public static KDCloudMRPEnv create(long runLogId) {
        KDCloudMRPEnv env = createUninitialised(runLogId);
        env.initRuntimeEnv();
        return env;
    }

    /** The environment the module creates for the stored run log, before initRuntimeEnv. */
    public static KDCloudMRPEnv createUninitialised(long runLogId) {
        load();
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(runLogId, "mrp_caculate_log");
        return (KDCloudMRPEnv) MRPIntegrateFactory.createMRPEnv(runLog);
    }

    /**
     * Stores a new run log like RUN_LOG on the given plan and run type, with its own id and number
     * (PTE-RUN-id); returns the id.
     */
    public static long newRunLog(long planId, String runType) {
        load();
        ORM orm = ORM.create();
        DynamicObject src = BusinessDataServiceHelper.loadSingle(RUN_LOG, "mrp_caculate_log");
        DynamicObject log = orm.newDynamicObject("mrp_caculate_log");
        for (String field : new String[]{"programnumber", "programname", "plangramentity", "createorg", "useorg",
                "plandate", "startdate", "operatmode", "operatmodekey", "calculatestatus", "status", "enable",
                "isallowdateinpast"}) {
            log.set(field, src.get(field));
        }
        long id = orm.genLongId("mrp_caculate_log");
        log.set("id", id);
        log.set("number", "PTE-RUN-" + id);
        log.set("plangram", planId);
        log.set("runtype", runType);
        orm.save(log);
        return id;
    }

    /**
     * Stores a copy of the fixture's plan PLAN under the given id and number PTE-PLAN-id, with its
     * entry rows' ids removed and the given change applied to its record; returns a new run log
     * on it.
     */
    public static long copyPlan(long planId, Consumer<JSONObject> change) {
        load();
        try (InputStream in = PlanTestEnv.class.getResourceAsStream("plan-env.json")) {
            JSONObject plan = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("mrp_planprogram").getJSONObject(0);
            plan.put("id", planId);
            plan.put("number", "PTE-PLAN-" + planId);
            for (String entry : new String[]{"orgentryentity", "scentryentity"}) {
                for (int i = 0; i < plan.getJSONArray(entry).size(); i++) {
                    plan.getJSONArray(entry).getJSONObject(i).remove("id");
                }
            }
            change.accept(plan);
            JSONObject data = new JSONObject();
            data.put("mrp_planprogram", new JSONArray(List.of(plan)));
            DataLoader.load(new StringReader(data.toJSONString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return newRunLog(planId, "A");
    }

    /**
     * Reads one data source with the environment's fetcher, asking for the table's columns, and
     * fills the rows into the table (bill entity, data source id and number as the fill
     * arguments); returns the fill log.
     */
    public static StringBuilder fill(KDCloudMRPEnv env, AbstractResModelDataTable table, long dataSourceId) {
        DynamicRowSet rs = env.createDataFetcher().fetchDatas(String.valueOf(dataSourceId),
                new LinkedHashSet<>(table.getColIdx().keySet()));
        List<String> cols = Arrays.asList(rs.getMetas());
        List<Object[]> rows = new ArrayList<>();
        for (Row row : rs.getData()) {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return table.fill(cols, rows, rs.getSourceEntity(), rs.getModelId(), rs.getModelNumber(), rs.getModelNumber());
    }

    /** The given columns of every row, joined with ':'. */
    public static List<String> rows(AbstractResModelDataTable table, String... cols) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (String col : cols) {
                sb.append(sb.length() == 0 ? "" : ":").append(table.getValue(col, i));
            }
            list.add(sb.toString());
        }
        return list;
    }

    /** Fills the requirement, supply and BOM tables of the environment from DS_REQUIRE, DS_SUPPLY and DS_BOM. */
    public static void fillTables(KDCloudMRPEnv env) {
        fill(env, env.requireDatas(), DS_REQUIRE);
        fill(env, env.supplyDatas(), DS_SUPPLY);
        fill(env, env.bomDatas(), DS_BOM);
    }
}
