/*
 * Exercises ASSUtil against fixture data loaded once per class. The tests cover marking key parts
 * on an ASS run's trace detail in batches, finding the recalculated material detail through a
 * cache kept per run, and reading an org's recalculation plan parameter.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

class ASSUtilTest {

    /** Trace details of the fixture's ASS run and of another run, a recalculated detail of the source run, the org's recalculation plan. */
    @BeforeAll
    static void storeAssData() throws IOException {
        PlanTestEnv.load();
        try (Reader in = new InputStreamReader(ASSUtilTest.class.getResourceAsStream("ass-util.json"),
                StandardCharsets.UTF_8)) {
            // Stores the JSON fixture rows once, after PlanTestEnv.load, for every test in the
            // class.
            DataLoader.load(in);
        }
    }

    @Test
    void keyPartsAreMarkedOnTheTraceDetailOfTheRunInBatchesOf2000() {
        KDCloudASSEnv env = (KDCloudASSEnv) PlanTestEnv.create(PlanTestEnv.ASS_RUN_LOG);
        // RAW opens the first batch of 2000 ids, SUB is alone in the second
        List<Long> materials = new ArrayList<>();
        materials.add(PlanTestEnv.RAW);
        for (long i = 1; i < 2000; i++) {
            materials.add(9500000L + i);
        }
        materials.add(PlanTestEnv.SUB);
        // 2001 ids split into batches of 2000 gives 2 batches, which is the count the method
        // returns.
        assertEquals(2, ASSUtil.markKeyPartBatch(env, materials));

        Map<Long, Boolean> flags = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_assdetail", "entryentity.id, entryentity.iskeypart",
                new QFilter("id", "in", new Long[]{9400601L, 9400602L}).toArray())) {
            flags.put(row.getLong("entryentity.id"), row.getBoolean("entryentity.iskeypart"));
        }
        // Only the entries expected for the run's given materials become true; 9400613 and the
        // entry on the other detail, 9400621, stay false.
        assertEquals(Map.of(9400611L, true, 9400612L, true, 9400613L, false, 9400621L, false), flags);
    }

    @Test
    void theRecalculatedDetailOfTheSourceRunIsLookedUpOnceAndThenTakenFromTheRunCache() {
        KDCloudASSEnv env = (KDCloudASSEnv) PlanTestEnv.create(PlanTestEnv.ASS_RUN_LOG);
        assertEquals(9400701L, ASSUtil.getMatDetailAftHeadIdFromCache(env));
        // The detail is deleted after the first lookup, so the second call can only get its id
        // from the run's cache.
        ORM.create().delete("mrp_materialdetail_after", new QFilter("id", "=", 9400701L).toArray());
        assertEquals(9400701L, ASSUtil.getMatDetailAftHeadIdFromCache(env));
        // a new run has no cached id and no detail to find
        KDCloudASSEnv next = (KDCloudASSEnv) PlanTestEnv.create(PlanTestEnv.ASS_RUN_LOG);
        // With the detail deleted and nothing cached for this run, the lookup fails with
        // KDBizException instead of returning 0.
        assertThrows(KDBizException.class, () -> ASSUtil.getMatDetailAftHeadIdFromCache(next));
    }

    @Test
    void theRecalculationPlanIsTheOrgsAppParameterElseZero() {
        assertEquals(PlanTestEnv.PLAN, ASSUtil.getReCalcBizPlanId(PlanTestEnv.ORG));
        // ORG2 has no such parameter, so the method returns 0 rather than throwing.
        assertEquals(0L, ASSUtil.getReCalcBizPlanId(PlanTestEnv.ORG2));
    }
}
