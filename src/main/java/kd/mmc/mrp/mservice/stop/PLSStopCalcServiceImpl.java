/*
 * Stops the PLS calculation of a plan: the plan's running context in this process is shut down,
 * and the plan's lock is released as for MRP, under the plan entity its run log names
 * (mrp_planprogram when no context of the plan runs here).
 */
package kd.mmc.mrp.mservice.stop;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.entity.RunLogModel;

public class PLSStopCalcServiceImpl {

    public void stopCalc(String planId) {
        String entity = "mrp_planprogram";
        IMRPEnvProvider ctx = MRPCalcManager.getContextByPlanId(planId);
        if (ctx != null) {
            ctx.setShutdown();
            RunLogModel runLog = ctx.getService(RunLogModel.class);
            if (runLog != null) {
                entity = runLog.getPlanEntity();
            }
        }
        AbstractMRPRunner.clearMutexByPlanId(planId, entity);
    }
}
