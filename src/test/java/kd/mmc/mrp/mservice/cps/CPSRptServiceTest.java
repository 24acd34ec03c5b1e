/*
 * Loads a fixture of run logs, bills and shortage rows once, then queries the CPS report service
 * for result, detail and shortage data. Each query answers with a map whose cache ids point to
 * cached datasets; the tests read those rows back and render each one as a space-joined string of
 * chosen columns. Numbers lose trailing zeros, dates show month and day, and fixture ids turn into
 * short names, so the expected lists stay readable. Parameters narrow or regroup the rows, one
 * test drives the shortage utility directly with report filter and sort objects, and the last test
 * checks the error replies.
 */
package kd.mmc.mrp.mservice.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.DataLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.mservice.CPSRptServiceSdkImpl;
import kd.mmc.mrp.mservice.cps.model.CPSShortageQueryParam;
import kd.mmc.mrp.mservice.cps.utils.CpsShortageUtils;
import kd.sdk.mmc.mrp.CPSRptServiceSdk;

/**
 * Run log CPST-LOG (cps-report-data.json): bill SO1 row 1 (top A fully planned, component B on
 * levels 1 and 2, C on level 2), SO1 row 2 (A not handled; its component row carries exception 87),
 * SO2 row 1 (A only in shortage) and SO2 row 2 (A partly covered).
 */
class CPSRptServiceTest {

    /**
     * The run log of the class comment; the second-lot test uses its own log id.
     */
    private static final Long LOG = 773001L;
    /**
     * Fixture material and unit ids mapped to the labels used in the expected rows; any other
     * value prints as toString.
     */
    private static final Map<Object, String> NAMES = Map.of(773301L, "A", 773302L, "B", 773303L, "C",
            773201L, "pcs", 773202L, "kg");
    private static final CPSRptServiceSdk SERVICE = new CPSRptServiceSdkImpl();

    @BeforeAll
    static void load() throws Exception {
        // The fixture is read from the test class's own package on the classpath.
        try (Reader in = new InputStreamReader(CPSRptServiceTest.class.getResourceAsStream("cps-report-data.json"),
                StandardCharsets.UTF_8)) {
            DataLoader.load(in);
        }
    }

    /**
     * Renders a cell, e.g. a BigDecimal of 10.000 as "10"; an empty string shows as '' so it stays
     * apart from a null, which shows as "null".
     */
    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("MM-dd").format((Date) v);
        }
        if (v == null) {
            return "null";
        }
        return "".equals(v) ? "''" : NAMES.getOrDefault(v, v.toString());
    }

    /** The rows behind a cache id, each as the listed columns joined by spaces. */
    private static List<String> rows(String cacheId, String... columns) {
        return rows(CachedDataSet.get(cacheId), columns);
    }

    /**
     * Rows keep the dataset's iteration order and columns keep the order given.
     */
    private static List<String> rows(DataSet set, String... columns) {
        List<String> out = new ArrayList<>();
        for (Row row : set) {
            StringJoiner line = new StringJoiner(" ");
            for (String column : columns) {
                line.add(text(row.get(column)));
            }
            out.add(line.toString());
        }
        return out;
    }

    @Test
    void resultReportGivesStatusPerBillRowAndRollsUpComponents() {
        // A null parameter map queries the whole run log.
        Map<String, String> result = SERVICE.queryCPSResult(LOG, null);
        assertEquals("true", result.get("success"));
        List<String> summary = rows(result.get("resultCacheId"), "e_billentryid", "e_material", "e_cpsqty",
                "e_cancpsqty", "e_cpsdate", "ishandle", "e_status", "e_unit", "e_billno", "e_billrow", "e_startdate");
        // Only the summary is sorted, so its order is not asserted; the detail rows below keep the
        // service's order.
        Collections.sort(summary);
        // row 1: date of its latest component (C, 03-12); row 2: own date, the component with
        // exception 87 is dropped; row 3 comes from the shortage side only (no start date)
        assertEquals(List.of(
                "773511 A 10 10 03-12 0 A pcs SO1 1 03-01",
                "773512 A 5 5 03-06 1 B pcs SO1 2 03-01",
                "773521 A 8 0 03-09 0 C pcs SO2 1 null",
                "773522 A 10 6 03-07 0 D pcs SO2 2 03-01"), summary);

        // per bill row, material and level: plan/inventory/in-transit split; top rows with
        // requireqty + shortageqty > 0 take the latest date of their own bill row's components,
        // or keep their own date when it has none
        assertEquals(List.of(
                "773511 0 A 10 10 10 0 0 0 03-12 pcs",
                "773511 1 B 20 12 0 12 0 -8 03-08 pcs",
                "773511 2 C 40 40 0 0 40 0 03-12 kg",
                "773511 2 B 8 5 3 0 2 -3 03-10 pcs",
                "773512 0 A 5 5 0 0 5 0 03-06 pcs",
                "773521 0 A 8 0 0 0 0 -8 03-09 pcs",
                "773522 0 A 10 6 0 6 0 -4 03-07 pcs"),
                rows(result.get("detailCacheId"), "s_billentryid", "llc", "s_material", "s_requireqty", "s_supplyqty",
                        "s_planqty", "s_invqty", "s_wayqty", "s_shortageqty", "s_supplydate", "s_unit"));
    }

    @Test
    void aBillRowWithTwoTopLotsIsListedOnceAndItsTopRowsTakeTheirComponentsDate() {
        // run log CPST-LOG2: SO3 row 1, top A in lots L1 (6, 04-20) and L2 (4, 04-18) read before
        // its component B (04-11)
        Long log = 773002L;
        // Run log CPST-LOG2: one bill row whose top material comes in two lots.
        Map<String, String> result = SERVICE.queryCPSResult(log, null);
        // The two lots make a single result row with quantity 10, the lots' 6 and 4 together.
        assertEquals(List.of("773531 A 10 10 04-11 A"), rows(result.get("resultCacheId"),
                "e_billentryid", "e_material", "e_cpsqty", "e_cancpsqty", "e_cpsdate", "e_status"));
        // Both top lots take their component's date instead of their own two dates.
        assertEquals(List.of("773531 0 A L1 6 04-11", "773531 0 A L2 4 04-11", "773531 1 B null 20 04-11"),
                rows(result.get("detailCacheId"), "s_billentryid", "llc", "s_material", "s_lot", "s_requireqty",
                        "s_supplydate"));
        // each entry row once, with the whole entry's top quantity
        assertEquals(List.of("773531 0 A 6 A 10", "773531 0 A 4 A 10", "773531 1 B 20 A 10"),
                rows(SERVICE.queryCPSDetailResult(log, null).get("detailCacheId"), "e_billentryid", "e_level",
                        "e_material", "e_requireqty", "e_topmaterial", "e_cpsqty"));
        // In the shortage report the two lots merge into one top row of 10.
        assertEquals(List.of("773531 0 A 10 04-11 A 10", "773531 1 B 20 04-11 A 10"),
                rows(SERVICE.queryCPSShortageResult(log, null).get("shortageCacheId"), "e_billentryid", "e_level",
                        "e_material", "e_requireqty", "e_supplydate", "e_topmaterial", "e_cpsqty"));
    }

    @Test
    void shortageReportRollsUpPerMaterialAndLevelOrPerMaterial() {
        // The layered form puts the entry id and level in front of these columns, the summary form
        // only the entry id.
        String[] common = {"e_material", "e_requireqty", "e_supplyqty", "e_planqty", "e_invqty", "e_wayqty",
                "e_shortageqty", "e_supplydate", "e_unit", "e_topmaterial", "e_cpsqty"};
        Map<String, Object> params = new HashMap<>();
        // Limits the rows to bill SO1, entry rows 773511 and 773512.
        params.put("filter_billno", "SO1");
        String[] layered = new String[common.length + 2];
        layered[0] = "e_billentryid";
        layered[1] = "e_level";
        System.arraycopy(common, 0, layered, 2, common.length);
        // the top row takes its own components' latest date; row 2 has none left, so null
        assertEquals(List.of(
                "773511 0 A 10 10 10 0 0 0 03-12 pcs A 10",
                "773511 1 B 20 12 0 12 0 -8 03-08 pcs A 10",
                "773511 2 C 40 40 0 0 40 0 03-12 kg A 10",
                "773511 2 B 8 5 3 0 2 -3 03-10 pcs A 10",
                "773512 0 A 5 5 0 0 5 0 null pcs A 5"),
                rows(SERVICE.queryCPSShortageResult(LOG, params).get("shortageCacheId"), layered));

        // With showtype "A" only the two B rows, whose shortage is negative, remain.
        params.put("filter_showtype", "A");
        assertEquals(List.of("773511 1 B 20 12 0 12 0 -8 03-08 pcs A 10", "773511 2 B 8 5 3 0 2 -3 03-10 pcs A 10"),
                rows(SERVICE.queryCPSShortageResult(LOG, params).get("shortageCacheId"), layered));

        params.remove("filter_showtype");
        // Grouping per material merges B's two levels: require 20 + 8 = 28, supply 12 + 5 = 17,
        // plan 0 + 3 = 3, shortage -8 + -3 = -11, date the later 03-10.
        params.put("groyptype", "A");
        String[] summary = new String[common.length + 1];
        summary[0] = "e_billentryid";
        System.arraycopy(common, 0, summary, 1, common.length);
        assertEquals(List.of(
                "773511 A 10 10 10 0 0 0 03-12 pcs A 10",
                "773511 B 28 17 3 12 2 -11 03-10 pcs A 10",
                "773511 C 40 40 0 0 40 0 03-12 kg A 10",
                "773512 A 5 5 0 0 5 0 null pcs A 5"),
                rows(SERVICE.queryCPSShortageResult(LOG, params).get("shortageCacheId"), summary));
    }

    @Test
    void theReportFormsFieldsHeadFilterAndSortNarrowAndOrderTheShortageReport() {
        FilterInfo filter = new FilterInfo();
        // The log filter holds the loaded log object rather than its id.
        filter.addFilterItem("filter_log", BusinessDataServiceHelper.loadSingle(LOG, "mrp_caculate_log"));
        filter.addFilterItem("filter_billno", "SO1");
        // A head filter on e_material keeps only B's rows.
        filter.getHeadFilters().add(new QFilter("e_material", "like", "%-B"));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // Level descending puts the level-2 row ahead of the level-1 row.
        param.setSortInfo("e_level desc");
        CPSShortageQueryParam queryParam = new CPSShortageQueryParam();
        // Copies the filter into the query parameters; the query reads its settings from those.
        CpsShortageUtils.initQueryParams(filter, queryParam);
        assertEquals(List.of("773511 2 B -3", "773511 1 B -8"),
                rows(CpsShortageUtils.queryCPSShortageResult(queryParam, null, param),
                        "e_billentryid", "e_level", "e_material", "e_shortageqty"));
    }

    @Test
    void detailReportListsEveryEntryRowWithItsTopLevelTotals() {
        String[] columns = {"e_billentryid", "e_level", "e_material", "e_requireqty", "e_supplyqty", "e_shortageqty",
                "e_supplybilltype", "e_unit", "e_topmaterial", "e_cpsqty"};
        Map<String, String> result = SERVICE.queryCPSDetailResult(LOG, null);
        assertEquals("true", result.get("success"));
        // The detail dataset's full width, whichever columns the test prints.
        assertEquals(49, CachedDataSet.get(result.get("detailCacheId")).getRowMeta().getFieldCount());
        // Entry 773522 splits into a covered row of 6 and a short row of 4, both with top quantity
        // 10; rows with no supply bill type print as null or '' by what they hold.
        assertEquals(List.of(
                "773511 0 A 10 10 0 null pcs A 10",
                "773511 1 B 20 12 -8 PO pcs A 10",
                "773511 2 C 40 40 0 null kg A 10",
                "773511 2 B 8 5 -3 齐套建议计划 pcs A 10",
                "773512 0 A 5 5 0 null pcs A 5",
                "773521 0 A 8 0 -8 '' pcs A 8",
                "773522 0 A 6 6 0 null pcs A 10",
                "773522 0 A 4 0 -4 '' pcs A 10"),
                rows(result.get("detailCacheId"), columns));

        Map<String, Object> params = new HashMap<>();
        // Filtering on B's id keeps only B's two component rows.
        params.put("filter_childmaterial", 773302L);
        assertEquals(List.of("773511 1 B 20 12 -8 PO pcs A 10", "773511 2 B 8 5 -3 齐套建议计划 pcs A 10"),
                rows(SERVICE.queryCPSDetailResult(LOG, params).get("detailCacheId"), columns));
    }

    @Test
    void badParametersGiveTheirMessagesAndNoCacheIds() {
        Map<String, Object> params = new HashMap<>();
        params.put("filter_requireorg", 773101);
        // An org parameter of 773101 fails with the org error message and no cache id.
        assertEquals(Map.of("success", "false", "errormsg", "需求组织参数错误。"), SERVICE.queryCPSResult(LOG, params));

        // A null log id returns both parts of the log error joined.
        assertEquals(Map.of("success", "false", "errormsg", "计划运算号为空。计划运算号参数错误。"),
                SERVICE.queryCPSShortageResult(null, null));

        params.clear();
        // With a row number and a supplier set, the reply names the row number parameter.
        params.put("filter_rowno", 1L);
        params.put("filter_supplier", 773401L);
        assertEquals(Map.of("success", "false", "errormsg", "需求单据行号参数错误。"), SERVICE.queryCPSDetailResult(LOG, params));
    }
}
