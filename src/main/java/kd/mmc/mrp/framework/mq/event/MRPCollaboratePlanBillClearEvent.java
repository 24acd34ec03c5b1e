/*
 * Deprecated MRPEvent subtype with no state of its own; only its class distinguishes it.
 */
package kd.mmc.mrp.framework.mq.event;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MRPCollaboratePlanBillClearEvent extends MRPEvent {
	private static final long serialVersionUID = 1L;

}
