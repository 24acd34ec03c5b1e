/*
 * Checks how KDCloudDataFetcher reads a data source for an environment built by PlanTestEnv. It
 * covers which asked columns survive, the model ids it reports, and the rows it produces under
 * five kinds of filter: the source's own filter, a serialized screen filter, a filter passed
 * through as it is, a registered extension that appends filters, and a stored history run number.
 * The fetch helper turns each returned row into a MATERIAL:QTY:BILLNUMBER string, so the order of
 * rows can be compared as a list.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.plugin.IKDCloudDataFetcherExt;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.ExtPluginUtil;

class KDCloudDataFetcherTest {

    /**
     * The data source id as text, the key form that fetchDatas takes.
     */
    private static final String DS = String.valueOf(PlanTestEnv.DS_REQUIRE);

    /**
     * isSelectFilter tells the fetcher whether filter is a screen filter on the data source's own
     * columns, which gets moved onto source fields, or a filter used as it is; a null filter adds
     * nothing.
     */
    private static List<String> fetch(KDCloudMRPEnv env, String filter, boolean isSelectFilter) {
        // A fresh LinkedHashSet per call keeps the asked order and is mutable, since fetchDatas
        // may remove columns from the set it is given.
        Set<String> cols = new LinkedHashSet<>(List.of("MATERIAL", "QTY", "BILLNUMBER"));
        DynamicRowSet rs = new KDCloudDataFetcher(env).fetchDatas(DS, cols, filter, isSelectFilter);
        List<String> rows = new ArrayList<>();
        for (Row row : rs.getData()) {
            rows.add(row.get("MATERIAL") + ":" + row.get("QTY") + ":" + row.get("BILLNUMBER"));
        }
        return rows;
    }

    @Test
    void aDataSourceIsReadThroughItsQueryModuleWithScreenAndPluginFilters() {
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        Set<String> cols = new LinkedHashSet<>(List.of("MATERIAL", "QTY", "PTE_NOT_A_COLUMN"));
        // The two-argument fetchDatas removes from the caller's set any column the data source
        // does not map, so cols is changed in place, as the next assertion shows.
        DynamicRowSet rs = new KDCloudDataFetcher(env).fetchDatas(DS, cols);
        assertEquals(Set.of("MATERIAL", "QTY"), cols);
        assertEquals("9100451:PTE-DS-REQ:pte_srcbill", rs.getModelId() + ":" + rs.getModelNumber() + ":" + rs.getSourceEntity());
        // the data source's own filter keeps the demand bills; rows come sorted by the asked columns
        assertEquals(List.of("9100101:4.0:PTE-SO-2", "9100101:10.0:PTE-SO-1", "9100102:5.0:PTE-SO-1"), fetch(env, null, false));

        // a screen filter on a mapped column is moved onto its source field
        String onMaterial = new QFilter("MATERIAL", "=", PlanTestEnv.SUB).toSerializedString();
        assertEquals(List.of("9100102:5.0:PTE-SO-1"), fetch(env, onMaterial, true));
        // any other filter goes into the query module as it is
        String onQty = new QFilter("entryentity.qty", ">", 4).toSerializedString();
        assertEquals(List.of("9100101:10.0:PTE-SO-1", "9100102:5.0:PTE-SO-1"), fetch(env, onQty, false));

        // The extension receives the environment, the entity and the current filters, and returns
        // the filters to use. Other environments get the array back unchanged; this env gets a
        // copy with one more slot, so the caller's array is not altered.
        IKDCloudDataFetcherExt firstLines = (ctx, entity, filters) -> {
            if (ctx != env) {
                return filters;
            }
            QFilter[] more = Arrays.copyOf(filters, filters.length + 1);
            more[filters.length] = new QFilter("entryentity.seq", "=", 1);
            return more;
        };
        // Once registered under this key, the extension applies to later fetches, so only rows
        // with entry seq 1 remain and the 9100102 row drops out.
        ExtPluginUtil.register("MRP_DATA_FETCHER_EXT", firstLines);
        assertEquals(List.of("9100101:4.0:PTE-SO-2", "9100101:10.0:PTE-SO-1"), fetch(env, null, false));
    }

    @Test
    void aRunWithAHistoryRunReadsTheBillsOfThatRun() {
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        // A history run log number stored in the cache under the context's key makes the fetcher
        // read that run's bills, so only PTE-SO-2 comes back.
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getHisCalcRunLogNumberKey(env.getMRPContextId()),
                String.valueOf(PlanTestEnv.HIS_RUN_LOG));
        assertEquals(List.of("9100101:4.0:PTE-SO-2"), fetch(env, null, false));
    }
}
