/*
 * MRPEvent subtype with only a serialVersionUID and no fields of its own.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MPSSupplyAssEvent extends MRPEvent {
	private static final long serialVersionUID = -4738261950285647124L;
    
}
