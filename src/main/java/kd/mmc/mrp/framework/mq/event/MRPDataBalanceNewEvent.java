/*
 * MRPEvent subtype that asks for the balance of requirement and supply data; it adds no fields.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceNewEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataBalanceNewEvent() {
    }
}
