/*
 * Marker MRPEvent subtype; its empty constructor defers to MRPEvent for the ids.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSGetBasedataEvent extends MRPEvent {
    
	private static final long serialVersionUID = -160538779062741487L;

	public ASSGetBasedataEvent(){}
}
