/*
 * MRPEvent subtype with no fields; any per-event data goes through the inherited params map.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateShortageDetailEvent extends MRPEvent{

    public ASSCreateShortageDetailEvent(){}

	private static final long serialVersionUID = -8222621377475783846L;

}
