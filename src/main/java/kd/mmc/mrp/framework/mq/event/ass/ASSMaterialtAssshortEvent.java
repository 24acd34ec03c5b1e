/*
 * Marker MRPEvent subtype; routing, parameters and failure data are all inherited.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMaterialtAssshortEvent extends MRPEvent {
	private static final long serialVersionUID = -4681234495215764008L;

	public ASSMaterialtAssshortEvent(){}
}
