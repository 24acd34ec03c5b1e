/*
 * MRPEvent subtype adding no fields, so it serializes exactly the base event's state.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSReAllocateSupEvent extends MRPEvent{
	private static final long serialVersionUID = -8789159504269548291L;

	public ASSReAllocateSupEvent(){}
    
}
