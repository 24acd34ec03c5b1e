/*
 * Implements IMRPStopCalcServiceSdk by passing the plan id, and optionally an entity name, to a
 * new MRPStopCalcServiceImpl on every call, keeping no state.
 */
package kd.mmc.mrp.mservice;

import kd.mmc.mrp.mservice.stop.MRPStopCalcServiceImpl;
import kd.sdk.mmc.mrp.IMRPStopCalcServiceSdk;

public class MRPStopCalcServiceSdkImpl implements IMRPStopCalcServiceSdk {

    @Override
    public void stopCalc(String planId) {
        new MRPStopCalcServiceImpl().stopCalc(planId);
    }

    @Override
    public void stopCalc(String planId, String entity) {
        new MRPStopCalcServiceImpl().stopCalc(planId, entity);

    }

}
