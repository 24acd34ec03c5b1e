/*
 * Field-less MRPEvent subtype distinguished from other events only by class.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMatSupAnalysisEvent extends MRPEvent {
	private static final long serialVersionUID = -4738261950285647123L;

	public ASSMatSupAnalysisEvent(){}
}
