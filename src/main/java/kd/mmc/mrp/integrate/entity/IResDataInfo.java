/*
 * Ids of the resource registers (requirement, supply, BOM) and of the requirement-to-supply
 * field transfer used by a plan.
 */
package kd.mmc.mrp.integrate.entity;

public interface IResDataInfo {

    long getRequireResId();

    long getSupplyResId();

    long getBomResId();

    long getR2STransId();
}
