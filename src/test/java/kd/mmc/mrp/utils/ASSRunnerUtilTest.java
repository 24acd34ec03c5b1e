/*
 * Checks that a plan's ASS log row in calculation status D counts as a running analysis and leaves
 * the plan's edit lock unobtainable, while status A counts as finished and lets the lock be taken
 * again.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ASSRunnerUtilTest {

    private static boolean lock(long planId) {
        // Asks for the edit data mutex on the plan; the boolean tells whether this request got it,
        // which is how the test reads the lock state after each status check.
        return MutexFactory.createDataMutex().require(String.valueOf(planId), "mmc.mrp", "mrp_materialplan", "edit", true);
    }

    @Test
    void aRunningAnalysisKeepsThePlanLockedAndAFinishedOneReleasesIt() {
        long planId = 7301L;
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_assmaterial_log");
        log.set("plangram", planId);
        log.set("runtype", "ASS");
        // By the assertions below, D is treated as running and A as finished.
        log.set("calculatestatus", "D");
        ORM.create().insert(log);
        assertTrue(lock(planId));

        assertTrue(ASSRunnerUtil.isExistASSRunning(planId));
        assertFalse(lock(planId));

        log.set("calculatestatus", "A");
        ORM.create().save(log);
        assertFalse(ASSRunnerUtil.isExistASSRunning(planId));
        assertTrue(lock(planId));
    }
}
