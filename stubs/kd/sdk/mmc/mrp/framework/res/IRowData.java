/*
 * Stand-in for the SDK's view of one row of an MRP data table (a marker type here).
 */
package kd.sdk.mmc.mrp.framework.res;

public interface IRowData {
}
