/*
 * Checks how AbstractMRPStep and AbstractPLSStep write their rows into the run log's step entries.
 * The test subclasses let each test choose the step body and the data amounts its sub-steps
 * report. Each step's row is created with createStepLog before execute, which records the row's
 * end status and detail message. The stored rows are then reloaded and flattened to
 * seq:name:amount:result strings for comparison.
 */
package kd.mmc.mrp.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.exception.PLSWarnException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.status.PLSExecuteStatus;

class AbstractMRPStepTest {

    /** A step doing body, with sub-steps reporting the given data amounts. */
    static class Step extends AbstractMRPStep {
        private final String name;
        private final Runnable body;
        /**
         * getSubSteps returns null instead of this list when it is empty, so a step built without
         * amounts reports no sub-steps.
         */
        private final List<IMRPSubStep> subs;

        Step(IMRPEnvProvider ctx, String name, Runnable body, int... subAmounts) {
            super(ctx);
            this.name = name;
            this.body = body;
            // Each amount becomes one sub-step whose result, a lambda, reports that amount as its
            // data amount.
            this.subs = Arrays.stream(subAmounts).mapToObj(amount -> (IMRPSubStep) new IMRPSubStep() {
                @Override
                public String getDesc() {
                    return name + "-sub";
                }

                @Override
                public IMRPResult execute() {
                    return () -> amount;
                }
            }).collect(Collectors.toList());
        }

        @Override
        protected void innerExecute() {
            // Set before the body runs, so a step whose body throws still logs amount 2, as the
            // stopped and broken rows show.
            dataAmount = 2;
            body.run();
        }

        @Override
        public List<IMRPSubStep> getSubSteps() {
            return subs.isEmpty() ? null : subs;
        }

        @Override
        public String getStepDesc(Locale locale) {
            return name;
        }

        @Override
        public String getAssociateForm() {
            // Stored as the step row's associateform.
            return "pte_detailform";
        }
    }

    static class PlsStep extends AbstractPLSStep {
        private final Runnable body;

        PlsStep(IMRPEnvProvider ctx, Runnable body) {
            super(ctx);
            this.body = body;
        }

        @Override
        protected void innerExecute() {
            body.run();
        }

        @Override
        public String getStepDesc(Locale locale) {
            return "pls";
        }
    }

    /**
     * Reloads the run log from storage, so the assertions see what the steps saved.
     */
    static DynamicObjectCollection storedSteps(IMRPEnvProvider env) {
        return BusinessDataServiceHelper.loadSingle(env.getRunLog().getPkValue(), "mrp_caculate_log")
                .getDynamicObjectCollection("entryentity");
    }

    /**
     * Flattens a step row to seq:name:processdata:result; sub-step rows carry no result, which
     * prints as "null".
     */
    static String line(DynamicObject step) {
        return step.getString("entrystepseq") + ":" + step.getString("entrystepname") + ":"
                + step.get("entryprocessdata") + ":" + step.get("entryresult");
    }

    @Test
    void eachStepAndSubStepIsLoggedFinishedManuallyStoppedOrStoppedByAnError() {
        IMRPEnvProvider env = PlanTestEnv.createUninitialised(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        Step fetch = new Step(env, "fetch", () -> { }, 5, 7);
        // Step 1 at progress 40; its two sub-steps are logged as 1-0 and 1-1 with amounts 5 and 7.
        fetch.createStepLog(1, 40);
        fetch.execute();
        Step stopped = new Step(env, "stopped", () -> {
            throw new MRPManuStopException("PTE stop");
        });
        stopped.createStepLog(2, 60);
        // A manual stop still escapes execute after the row is marked MANU_STOP.
        assertThrows(MRPManuStopException.class, stopped::execute);
        Step broken = new Step(env, "broken", () -> {
            throw new IllegalStateException("PTE broken");
        });
        broken.createStepLog(3, 80);
        // Any other exception also escapes; the row is marked ERROR_STOP and its detail tag holds
        // the exception's class and message.
        assertThrows(IllegalStateException.class, broken::execute);

        DynamicObjectCollection steps = storedSteps(env);
        assertEquals(List.of("1:fetch:2:" + MRPExecuteStatus.FINISHED.getAlias(), "1-0:fetch-sub:5:null",
                "1-1:fetch-sub:7:null", "2:stopped:2:" + MRPExecuteStatus.MANU_STOP.getAlias(),
                "3:broken:2:" + MRPExecuteStatus.ERROR_STOP.getAlias()),
                steps.stream().map(AbstractMRPStepTest::line).collect(Collectors.toList()));
        assertEquals("pte_detailform", steps.get(0).getString("associateform"));
        assertTrue(steps.get(4).getString("entrydetailmsg_tag").contains("IllegalStateException: PTE broken"));
        // Run progress ends at 80, the figure passed for the last step, although that step failed.
        assertEquals(80, BusinessDataServiceHelper.loadSingle(env.getRunLog().getPkValue(), "mrp_caculate_log")
                .getInt("calculatepro"));
    }

    @Test
    void aPlsWarningEndsTheStepWithWarnAndItsMessage() {
        IMRPEnvProvider env = PlanTestEnv.createUninitialised(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "P"));
        PlsStep warned = new PlsStep(env, () -> {
            throw new PLSWarnException("PTE short");
        });
        warned.createStepLog(1, 50);
        // A PLSWarnException does not escape: execute returns normally and the row ends WARN, with
        // the exception's message as its detail.
        warned.execute();
        PlsStep done = new PlsStep(env, () -> { });
        done.createStepLog(2, 100);
        done.execute();

        DynamicObjectCollection steps = storedSteps(env);
        // Both PLS rows show amount 0; unlike Step, PlsStep never assigns dataAmount.
        assertEquals(List.of("1:pls:0:" + PLSExecuteStatus.WARN.getAlias(), "2:pls:0:" + PLSExecuteStatus.FINISHED.getAlias()),
                steps.stream().map(AbstractMRPStepTest::line).collect(Collectors.toList()));
        assertEquals("PTE short", steps.get(0).getString("entrydetailmsg"));
    }
}
