/*
 * MRPEvent subtype that asks for the supply data of a run to be fetched; it adds no fields.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Supply extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataFetchEvent4Supply() {
    }
}
