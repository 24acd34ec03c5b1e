/*
 * Marker MRPEvent subtype; construction stamps node and event ids through the base class.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class EDCCalcEvent extends MRPEvent{

    public EDCCalcEvent(){}

	private static final long serialVersionUID = -3250462352673366571L;


}
