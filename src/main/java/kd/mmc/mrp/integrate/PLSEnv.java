/*
 * Environment of a PLS run (run type "P"); it behaves as the MRP environment, whose PLS members
 * answer for a run without PLS order or scheme models.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

public class PLSEnv extends KDCloudMRPEnv {

    public PLSEnv(DynamicObject runLog) {
        super(runLog);
    }
}
