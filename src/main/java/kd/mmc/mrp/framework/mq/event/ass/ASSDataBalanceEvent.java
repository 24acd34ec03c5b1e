/*
 * Extends MRPDataBalanceNewEvent without adding fields, so it carries exactly the parent's state
 * under its own type.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;

public class ASSDataBalanceEvent extends MRPDataBalanceNewEvent {

	public ASSDataBalanceEvent(){}
	private static final long serialVersionUID = 77147314626202354L;
}
