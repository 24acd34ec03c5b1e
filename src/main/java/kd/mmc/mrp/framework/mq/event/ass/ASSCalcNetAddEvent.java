/*
 * Marker MRPEvent subtype; all data travels in the inherited fields and params map.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCalcNetAddEvent extends MRPEvent {
	private static final long serialVersionUID = -6353511134804552460L;
    
}
