/*
 * Checks the plan-level mutual exclusion of AbstractMRPRunner with a minimal runner whose single
 * step records the plan id. A first run takes the plan's edit lock and registers its context and
 * runner with MRPCalcManager. A second run of the same plan while that lock is held fails with
 * FAILED_REQUEST_MUTEX, stores no calculation log and runs no step. releaseMutex then drops the
 * context and frees the lock for anyone else.
 */
package kd.mmc.mrp.framework.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.framework.step.IMRPStep;

class AbstractMRPRunnerTest {

    /** Runs its steps in order, each with its step log. */
    static class Runner extends AbstractMRPRunner {
        /**
         * Plan ids recorded by the step, so the test can tell whether calc reached the step.
         */
        final List<String> done = new ArrayList<>();

        @Override
        protected List<IMRPStep> prepareCalcSteps() {
            List<IMRPStep> steps = new ArrayList<>();
            steps.add(new AbstractMRPStep(ctx) {
                @Override
                protected void innerExecute() {
                    done.add(ctx.getPlanId());
                }

                @Override
                public String getStepDesc(Locale locale) {
                    return "only";
                }
            });
            return steps;
        }

        /**
         * Overridden with an empty body, so this call does nothing during the test's runs.
         */
        @Override
        public void initMRPControllerMQ() {
        }

        /**
         * Runs the steps in list order on the calling thread; each step's log gets sequence i + 1
         * and progress 100 before it executes.
         */
        @Override
        protected void calc(List<IMRPStep> steps) {
            for (int i = 0; i < steps.size(); i++) {
                steps.get(i).createStepLog(i + 1, 100);
                steps.get(i).execute();
            }
        }
    }

    /**
     * Each call creates a new run log of type A on the fixture plan, so two runs of one plan have
     * different run log numbers.
     */
    private static IMRPEnvProvider newRun() {
        return PlanTestEnv.createUninitialised(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
    }

    @Test
    void aRunHoldsThePlanLockUntilReleasedAndASecondRunOfThePlanIsRefused() {
        IMRPEnvProvider first = newRun();
        Runner runner = new Runner();
        runner.run(first);
        // The finally releases the lock even when an assertion fails, so the plan's mutex is not
        // left held.
        try {
            assertEquals(List.of("9100501"), runner.done);
            assertSame(first, MRPCalcManager.getContextByPlanId("9100501"));
            assertSame(runner, MRPCalcManager.getRunner(first.getMRPContextId()));

            IMRPEnvProvider second = newRun();
            Runner refused = new Runner();
            MRPBizException e = assertThrows(MRPBizException.class, () -> refused.run(second));
            assertEquals("FAILED_REQUEST_MUTEX: " + second.getRunLogNumber(), e.getMessage());
            assertFalse(ORM.create().exists("mrp_caculate_log", second.getRunLog().getPkValue()));
            assertTrue(refused.done.isEmpty());
        } finally {
            runner.releaseMutex();
        }
        assertNull(MRPCalcManager.getContext(first.getMRPContextId()));
        // Taking the plan's edit lock directly succeeds only if the runner gave it up; it is
        // released again so no lock outlives the test.
        DataMutex mutex = MutexFactory.createDataMutex();
        assertTrue(mutex.require("9100501", "mmc.mrp", "mrp_planprogram", "edit", true));
        mutex.release("9100501", "mrp_planprogram", "edit");
    }
}
