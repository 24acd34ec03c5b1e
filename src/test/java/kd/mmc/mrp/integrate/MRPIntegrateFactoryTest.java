/*
 * Checks how MRPIntegrateFactory.createMRPEnv picks an environment class from a run log. A
 * ctxclass naming a class with a DynamicObject constructor wins; otherwise the runtype decides,
 * and X or null give KDCloudMRPEnv. envOf reloads the stored run log on each call and compares
 * only the simple class name.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.PlanTestEnv;

class MRPIntegrateFactoryTest {

    private static String envOf(String runType, String ctxClass) {
        PlanTestEnv.load();
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(PlanTestEnv.RUN_LOG, "mrp_caculate_log");
        runLog.set("runtype", runType);
        runLog.set("ctxclass", ctxClass);
        return MRPIntegrateFactory.createMRPEnv(runLog).getClass().getSimpleName();
    }

    @Test
    void theCtxClassElseTheRunTypeChoosesTheEnvironment() {
        Map<String, String> byRunType = new LinkedHashMap<>();
        for (String runType : new String[]{"A", "H", "I", "P", "B", "ASS", "X", null}) {
            byRunType.put(runType, envOf(runType, null));
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("A", "KDCloudMRPEnv");
        expected.put("H", "RESEnv");
        expected.put("I", "RESEnv");
        expected.put("P", "PLSEnv");
        expected.put("B", "KDCloudCPSEnv");
        expected.put("ASS", "KDCloudASSEnv");
        expected.put("X", "KDCloudMRPEnv");
        expected.put(null, "KDCloudMRPEnv");
        assertEquals(expected, byRunType);

        // A valid ctxclass overrides run type A, which would otherwise give KDCloudMRPEnv.
        assertEquals("PLSEnv", envOf("A", PLSEnv.class.getName()));
        // a class without a (DynamicObject) constructor leaves the choice to the run type
        assertEquals("KDCloudCPSEnv", envOf("B", String.class.getName()));
        // an unknown class fails, and a failure gives the default environment
        assertEquals("KDCloudMRPEnv", envOf("B", "kd.mmc.mrp.integrate.NoSuchEnv"));
    }
}
