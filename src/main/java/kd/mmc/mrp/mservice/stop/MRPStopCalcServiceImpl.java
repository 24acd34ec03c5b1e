/*
 * Stops the MRP calculation of a plan by hand: the plan's edit lock is released and every running
 * calculation log of the plan has its context flagged as manually terminated, so the running
 * master sees the stop at its next check.
 */
package kd.mmc.mrp.mservice.stop;

import kd.mmc.mrp.framework.runner.AbstractMRPRunner;

public class MRPStopCalcServiceImpl {

    public void stopCalc(String planId) {
        AbstractMRPRunner.clearMutexByPlanId(planId);
    }

    public void stopCalc(String planId, String entity) {
        AbstractMRPRunner.clearMutexByPlanId(planId, entity);
    }
}
