/*
 * Type of the object that saves the mapping (balance) results of a run; the environment hands it
 * out through createMappingSaver.
 */
package kd.mmc.mrp.framework;

public interface IMRPDataSaveResolver {
}
