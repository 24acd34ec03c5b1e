/*
 * Element type of a priority factor (elementtype of a priority type's factors, pentryelementtype on
 * the plan). The codes are this module's own choice: no code is visible in the module, so stored
 * data must use these.
 */
package kd.mmc.mrp.model.enums.select;

public enum PriorityEntryFieldType {
    DATE("A"),
    ENTITY("B"),
    NUMBER("C");

    private final String value;

    PriorityEntryFieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code, or null for a null or unknown code.
     */
    public static PriorityEntryFieldType parseString(String value) {
        for (PriorityEntryFieldType type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
