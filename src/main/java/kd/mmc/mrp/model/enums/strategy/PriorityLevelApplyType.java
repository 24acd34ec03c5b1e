/*
 * Priority-level apply type of the plan (appmode). The meaning of the types is not visible in the
 * module; the codes are this module's own choice, so stored data must use these.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelApplyType {
    TYPE_A("A"),
    TYPE_B("B");

    private final String value;

    PriorityLevelApplyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code, or null (no type chosen) for a null or unknown code.
     */
    public static PriorityLevelApplyType parse(String value) {
        for (PriorityLevelApplyType type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
