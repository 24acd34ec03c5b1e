/*
 * MRPEvent subtype that declares no fields and relies entirely on inherited state.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateShortageDetailNewEvent extends MRPEvent{

    public ASSCreateShortageDetailNewEvent(){}

	private static final long serialVersionUID = -8222621377475783646L;

}
