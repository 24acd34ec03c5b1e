/*
 * Type of the merge table an environment may create for a merge rule. The module only passes it
 * around; it has no members of its own.
 */
package kd.mmc.mrp.model.table;

public class MergeDataTable {
}
