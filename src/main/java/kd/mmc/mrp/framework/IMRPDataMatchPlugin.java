/*
 * Type of the plug-in that matches requirement and supply rows; the requirement data model hands
 * it out through getMatchResolver.
 */
package kd.mmc.mrp.framework;

public interface IMRPDataMatchPlugin {
}
