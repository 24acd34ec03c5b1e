/*
 * MRPEvent subtype that carries no extra data and is recognised by its class.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRecaculateCPSEvent extends MRPEvent {

    public ASSRecaculateCPSEvent(){}

	private static final long serialVersionUID = 1584871909940439810L;
    
    
}
