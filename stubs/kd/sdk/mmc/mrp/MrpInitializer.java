/*
 * Stand-in for the SDK's service holder: the application's start hook fills these fields and
 * callers reach the MRP services through them.
 */
package kd.sdk.mmc.mrp;

public class MrpInitializer {

    public static IMRPStopCalcServiceSdk iMRPStopCalcServiceSdk;

    public static IPLSStopCalcServiceSdk iPLSStopCalcServiceSdk;

    public static IPlanOrderServiceSdk iPlanOrderServiceSdk;

    public static CPSRptServiceSdk cPSRptServiceSdk;
}
