/*
 * Type of the collaborative-supply calculation parameters an environment may provide for an org;
 * the module only passes it around and calls no member of it.
 */
package kd.mmc.mrp.model.struct;

public class MRPCooperateParamStruct {
}
