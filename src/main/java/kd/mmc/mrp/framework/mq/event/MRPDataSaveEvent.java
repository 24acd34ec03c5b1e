/*
 * MRPEvent subtype that asks for the calculated results of one material to be saved; the material,
 * model id and head ids travel in the inherited params map.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataSaveEvent() {
    }
}
