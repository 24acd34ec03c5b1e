/*
 * Environment of a CPS run (run type "B"); it behaves as the MRP environment. SupplymentDataTable
 * recognises it and keys reservations by the core bill ids.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

public class KDCloudCPSEnv extends KDCloudMRPEnv {

    public KDCloudCPSEnv(DynamicObject runLog) {
        super(runLog);
    }
}
