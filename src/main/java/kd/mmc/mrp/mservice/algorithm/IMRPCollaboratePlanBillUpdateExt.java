/*
 * Declares a hook that receives the environment, a DynamicObject and an IRowData. Its default body
 * does nothing.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.sdk.mmc.mrp.framework.res.IRowData;

public interface IMRPCollaboratePlanBillUpdateExt {

    default void updateCbOrder(IMRPEnvProvider env, DynamicObject cb, IRowData require){

    }

}
