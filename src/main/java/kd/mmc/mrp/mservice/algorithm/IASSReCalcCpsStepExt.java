/*
 * Lets an extension add IMRPStep instances for the environment. The default returns a new empty
 * list, adding no steps.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;

public interface IASSReCalcCpsStepExt {

    default List<IMRPStep> getExtStepsAfterReCalcCps(IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }
}
