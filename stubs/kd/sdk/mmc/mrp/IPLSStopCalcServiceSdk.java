/*
 * Stand-in for the SDK's contract to stop a PLS calculation of a plan.
 */
package kd.sdk.mmc.mrp;

public interface IPLSStopCalcServiceSdk {

    void stopCalc(String planId);
}
