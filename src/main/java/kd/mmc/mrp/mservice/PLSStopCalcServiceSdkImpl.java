/*
 * Implements IPLSStopCalcServiceSdk by handing the plan id to a new PLSStopCalcServiceImpl on each
 * call.
 */
package kd.mmc.mrp.mservice;

import kd.mmc.mrp.mservice.stop.PLSStopCalcServiceImpl;
import kd.sdk.mmc.mrp.IPLSStopCalcServiceSdk;

public class PLSStopCalcServiceSdkImpl implements IPLSStopCalcServiceSdk {

    @Override
    public void stopCalc(String planId) {
        new PLSStopCalcServiceImpl().stopCalc(planId);
    }

}
