/*
 * MRPEvent subtype that adds no fields, so receivers can tell it apart only by its class.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveRecordEvent extends MRPEvent {
	private static final long serialVersionUID = -1039385300159998479L;
    
    
}
