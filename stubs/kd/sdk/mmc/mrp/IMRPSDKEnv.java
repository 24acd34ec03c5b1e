/*
 * Stand-in for the SDK's view of an MRP calculation environment (a marker type here).
 */
package kd.sdk.mmc.mrp;

public interface IMRPSDKEnv {
}
