/*
 * Type of the extension tables an environment may provide (organisation relations, material
 * extension data). The module only passes it around; it has no members of its own.
 */
package kd.mmc.mrp.model.table;

public class ExtendDataTable {
}
