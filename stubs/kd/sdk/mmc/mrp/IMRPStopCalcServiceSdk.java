/*
 * Stand-in for the SDK's contract to stop an MRP calculation of a plan.
 */
package kd.sdk.mmc.mrp;

public interface IMRPStopCalcServiceSdk {

    void stopCalc(String planId);

    void stopCalc(String planId, String entity);
}
