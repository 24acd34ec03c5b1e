/*
 * Marker MRPEvent subtype that adds nothing beyond its own serialVersionUID.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderAfterProcessEvent extends MRPEvent {
	private static final long serialVersionUID = -7946901498709179521L;
    
    
}
