/*
 * Priority-level calculation mode of the plan (computemode). The meaning of the modes is not
 * visible in the module; the codes are this module's own choice, so stored data must use these.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelCalcMode {
    MODE_A("A"),
    MODE_B("B");

    private final String value;

    PriorityLevelCalcMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code, or null (no mode chosen) for a null or unknown code.
     */
    public static PriorityLevelCalcMode parse(String value) {
        for (PriorityLevelCalcMode mode : values()) {
            if (mode.getValue().equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
