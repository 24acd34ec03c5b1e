/*
 * Declares two no-argument hooks, init and restore.
 */
package kd.mmc.mrp.framework.step;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IMRPCallableConfigurator {
    void init();

    void restore();
}
