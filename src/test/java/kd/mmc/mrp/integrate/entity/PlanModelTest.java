/*
 * Checks two PlanModel rules through the environment. Starting a run on an unapproved plan throws
 * MRPBizException with the plan number, and a plan copy without the isoutofrangewarehouse and
 * isconsistsupplier fields reads the supplier consistency flag as false.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.utils.ConsistentUtil;

class PlanModelTest {

    @Test
    void anUnapprovedPlanIsRefusedWithItsNumber() {
        KDCloudMRPEnv env = PlanTestEnv.createUninitialised(PlanTestEnv.newRunLog(PlanTestEnv.DRAFT_PLAN, "A"));
        // The exception comes from initRuntimeEnv, not from creating the environment.
        MRPBizException e = assertThrows(MRPBizException.class, env::initRuntimeEnv);
        assertEquals("UNAPPROVED_PLAN: PTE-PLAN-DRAFT", e.getMessage());
    }

    @Test
    void aPlanThatLeavesFlagsOutWhichAnotherPlanSetsReadsThemAsFalse() {
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.copyPlan(9500003L, plan -> {
            plan.remove("isoutofrangewarehouse");
            plan.remove("isconsistsupplier");
        }));
        assertFalse(ConsistentUtil.isConsistSupplier(env));
    }
}
