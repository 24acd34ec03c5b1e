/*
 * Type of one special merge-cycle entry, kept per material in the environment's special-cycle
 * cache. The module only passes it around; it has no members of its own.
 */
package kd.mmc.mrp.vo;

public class MergeCycleVo {
}
