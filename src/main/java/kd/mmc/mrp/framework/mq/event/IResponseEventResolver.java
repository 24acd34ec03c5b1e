/*
 * Callback that handles the answer to an MRPEvent; MRPEvent.onResponse hands the event to it.
 */
package kd.mmc.mrp.framework.mq.event;

public interface IResponseEventResolver {
    void resolve(MRPEvent event);
}
