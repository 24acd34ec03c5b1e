/*
 * MRPEvent subtype with no added state; its constructor just runs the inherited initialisation.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMaterialRPTEvent extends MRPEvent {
	private static final long serialVersionUID = 7062789542396205998L;

	public ASSMaterialRPTEvent(){}
}
