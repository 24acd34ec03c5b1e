/*
 * Event manager of one calculation; MRPCalcManager keys it by its id, which may be null.
 */
package kd.mmc.mrp.framework.mq;

public interface IMRPEventManager {
    String getId();
}
