/*
 * Starts the MRP app once so that MrpInitializer's service fields are usable, then calls those
 * services as a caller would. The stop tests store a calculation log, build an environment from it
 * and run an empty runner, which returns with the plan's data lock still held; stopCalc is then
 * called with the plan id and the lock and the run's state are checked. The plan lock is probed by
 * trying to take it and giving it straight back. The drop tests store plan orders with a bill
 * status and drop them, check the partial-failure reply, then undo the drop and drop again.
 */
package kd.mmc.mrp.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.sdk.mmc.mrp.MrpInitializer;

/** The services as a caller reaches them: through MrpInitializer after the start hook ran. */
class MrpAppStarterTest {

    /** A run with no steps: it only takes the plan's lock, as every run does. */
    private static class EmptyRunner extends AbstractMRPRunner {
        /**
         * No steps, so the run only does the base runner's own work.
         */
        protected List<IMRPStep> prepareCalcSteps() {
            return Collections.emptyList();
        }

        public void initMRPControllerMQ() {
        }

        protected void calc(List<IMRPStep> steps) {
        }
    }

    @BeforeAll
    static void start() {
        // Must run before any test reads MrpInitializer's fields.
        new MrpAppStarter().start();
    }

    /** Stores a running calculation log of the plan and runs it, so the run holds the plan's lock. */
    private static IMRPEnvProvider runningCalculation(long planId, String runType) {
        // runtype selects the service under test: "A" for the MRP stop and "P" for the PLS stop.
        DynamicObject log = ORM.create().newDynamicObject("mrp_caculate_log");
        log.set("number", "STOP-" + planId);
        log.set("plangram", planId);
        log.set("runtype", runType);
        log.set("calculatestatus", "D");
        // The environment is built from the log before the log is stored, and the run comes last,
        // so the run sees a stored log.
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(log);
        ORM.create().insert(log);
        new EmptyRunner().run(env);
        return env;
    }

    private static boolean lockFree(long planId) {
        // If the lock is obtained it is released at once, so the probe itself never leaves the
        // plan locked for a later check.
        boolean free = MutexFactory.createDataMutex().require(String.valueOf(planId), "mmc.mrp", "mrp_planprogram", "edit", true);
        if (free) {
            MutexFactory.createDataMutex().release(String.valueOf(planId), "mrp_planprogram", "edit");
        }
        return free;
    }

    @Test
    void stoppingAnMrpCalculationReleasesThePlanAndFlagsItsRunningLog() {
        IMRPEnvProvider env = runningCalculation(880001L, "A");
        assertFalse(lockFree(880001L));

        // The plan id goes in as a string; afterwards the lock is free and the run's context state
        // reads as manually terminated.
        MrpInitializer.iMRPStopCalcServiceSdk.stopCalc("880001");

        assertTrue(lockFree(880001L));
        assertTrue(new MRPCalcStateManager(env.getMRPContextId(), null).isManuTerminated());
    }

    @Test
    void stoppingAPlsCalculationShutsItsContextDown() {
        IMRPEnvProvider env = runningCalculation(880002L, "P");
        assertFalse(env.isShutdown());

        // For the PLS run the stop also shuts the environment down, besides freeing the lock.
        MrpInitializer.iPLSStopCalcServiceSdk.stopCalc("880002");

        assertTrue(env.isShutdown());
        assertTrue(lockFree(880002L));
    }

    private static long planOrder(String number, String status) {
        DynamicObject order = ORM.create().newDynamicObject("mrp_planorder");
        order.set("billno", number);
        order.set("billstatus", status);
        order.set("qty", new BigDecimal("5"));
        ORM.create().insert(order);
        // The id is read after insert, so it is the one the store assigned.
        return order.getLong("id");
    }

    @SuppressWarnings("unchecked")
    @Test
    void onlyAuditedOrdersAreDroppedAndCancelDropUndoesIt() {
        long audited1 = planOrder("PO-A1", "C");
        long audited2 = planOrder("PO-A2", "C");
        long saved = planOrder("PO-S1", "A");

        // A mixed batch: the two "C" orders are dropped while the "A" order fails, so success is
        // "false" yet targetIds still holds two drop bills.
        Map<String, Object> drop = MrpInitializer.iPlanOrderServiceSdk.dropPlanOrder(Arrays.asList(audited1, audited2, saved));

        assertEquals("false", drop.get("success"));
        assertEquals(Collections.singletonList(saved), drop.get("failIds"));
        // Each failure is listed as bill number, colon, reason and a semicolon.
        assertEquals("PO-S1:SAVED;", drop.get("errormsg"));
        List<Long> targets = (List<Long>) drop.get("targetIds");
        assertEquals(2, targets.size());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(targets.get(0), "mrp_dropbill");
        // The drop bills follow the input order: the first points back to the first order.
        assertEquals(audited1, bill.getLong("srcbillid"));
        // A dropped order cannot be dropped twice.
        assertEquals("PO-A1:DROPPED;", MrpInitializer.iPlanOrderServiceSdk.dropPlanOrder(Arrays.asList(audited1)).get("errormsg"));

        // Deleting the drop bills frees their source orders, so both orders drop again with
        // success "true".
        MrpInitializer.iPlanOrderServiceSdk.cancelDropPlanOrder(targets);

        assertFalse(ORM.create().exists("mrp_dropbill", targets.get(0)));
        Map<String, Object> again = MrpInitializer.iPlanOrderServiceSdk.dropPlanOrder(Arrays.asList(audited1, audited2));
        assertEquals("true", again.get("success"));
        assertEquals(2, ((List<Long>) again.get("targetIds")).size());
    }
}
