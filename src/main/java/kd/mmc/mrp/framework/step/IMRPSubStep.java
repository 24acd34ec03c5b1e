/*
 * One sub-step of a calculation step: a description for the log and an execute method that
 * reports the processed data amount.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPSubStep {
    String getDesc();

    IMRPResult execute();
}
