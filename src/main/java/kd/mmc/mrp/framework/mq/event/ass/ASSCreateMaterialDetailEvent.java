/*
 * Field-less MRPEvent subtype; its data rides in the inherited params map and fields.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetailEvent extends MRPEvent {
    
	private static final long serialVersionUID = -2790227280789443747L;

	public ASSCreateMaterialDetailEvent(){}
}
