/*
 * Environment of a resource run (run types "H" and "I"); it behaves as the MRP environment.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

public class RESEnv extends KDCloudMRPEnv {

    public RESEnv(DynamicObject runLog) {
        super(runLog);
    }
}
