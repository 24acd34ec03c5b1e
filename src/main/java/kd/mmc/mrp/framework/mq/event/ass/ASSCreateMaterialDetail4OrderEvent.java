/*
 * MRPEvent subtype with no fields; its empty constructor still runs MRPEvent's, which assigns the
 * node and event ids.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetail4OrderEvent extends MRPEvent {

	private static final long serialVersionUID = -3095311269925370793L;

	public ASSCreateMaterialDetail4OrderEvent(){}
    
}
