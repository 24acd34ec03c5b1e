/*
 * MRPEvent subtype adding no state; construction only performs the inherited id stamping.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectAssshortEvent extends MRPEvent {
	private static final long serialVersionUID = -4684323495215764008L;

	public ASSCreateProjectAssshortEvent(){}
}
