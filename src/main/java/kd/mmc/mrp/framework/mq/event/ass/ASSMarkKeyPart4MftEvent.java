/*
 * MRPEvent subtype declaring only a serialVersionUID; its payload uses the inherited fields.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMarkKeyPart4MftEvent extends MRPEvent {
	private static final long serialVersionUID = 3576493100269422855L;

	public ASSMarkKeyPart4MftEvent(){}
    
}
