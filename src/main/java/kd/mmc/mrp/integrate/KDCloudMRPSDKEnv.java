/*
 * The environment of a run as the SDK sees it: it holds the run's CalEnv.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.CalEnv;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

public class KDCloudMRPSDKEnv implements IMRPSDKEnv {

    private final CalEnv env;

    public KDCloudMRPSDKEnv(CalEnv env) {
        this.env = env;
    }
}
