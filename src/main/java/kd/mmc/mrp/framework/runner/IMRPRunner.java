/*
 * Controller of one planning calculation: run executes the whole calculation in the given
 * environment.
 */
package kd.mmc.mrp.framework.runner;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPRunner {
    void run(IMRPEnvProvider ctx);
}
