/*
 * Result of one sub-step: the amount of data it processed, which the step log records.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPResult {
    int getDataAmount();
}
