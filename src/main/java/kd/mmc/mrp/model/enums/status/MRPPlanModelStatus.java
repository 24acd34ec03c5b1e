/*
 * Status of a plan program; a calculation runs only on an APPROVED plan. "C" is the approved code
 * the plan model also uses for approved inventory-level records.
 */
package kd.mmc.mrp.model.enums.status;

public enum MRPPlanModelStatus {
    APPROVED("C");

    private final String value;

    MRPPlanModelStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
