/*
 * Source of the run configuration: load reads the stored settings once, and getCfgValue answers
 * one EnvCfgItem with its typed value.
 */
package kd.mmc.mrp.framework;

import kd.mmc.mrp.model.enums.EnvCfgItem;

public interface IMRPSysConfigProvider {
    void load();

    <T> T getCfgValue(EnvCfgItem item);
}
