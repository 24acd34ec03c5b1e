/*
 * Marker subtype of MRPEvent whose class alone identifies the kind of message.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectRPTEvent extends MRPEvent {
	private static final long serialVersionUID = 7062789117096205998L;

	public ASSCreateProjectRPTEvent(){}
}
