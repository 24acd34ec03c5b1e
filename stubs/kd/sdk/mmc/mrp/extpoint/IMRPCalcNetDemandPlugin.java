/*
 * Stand-in for the SDK's extension point of the net-demand calculation (a marker type here).
 */
package kd.sdk.mmc.mrp.extpoint;

public interface IMRPCalcNetDemandPlugin {
}
