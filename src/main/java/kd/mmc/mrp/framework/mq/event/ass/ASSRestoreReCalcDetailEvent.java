/*
 * Field-less MRPEvent subtype; everything it transports lives in the inherited members.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRestoreReCalcDetailEvent  extends MRPEvent {
    
	private static final long serialVersionUID = -4660542245375952850L;

	public ASSRestoreReCalcDetailEvent(){}
}
