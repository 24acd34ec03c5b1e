/*
 * Marker subtype of MRPEvent; its empty constructor still gets a fresh UUID event id.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRecaculateCPS4OrderEvent extends MRPEvent{
    public ASSRecaculateCPS4OrderEvent(){}

	private static final long serialVersionUID = -3064167968744262710L;
    
}
