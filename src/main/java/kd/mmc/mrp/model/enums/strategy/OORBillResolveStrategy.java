/*
 * How bills out of the plan's range are handled (plan field outofrange): kept and tagged with an
 * exception, or removed. The codes are this module's own choice: no code is visible in the module,
 * so stored data must use these.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum OORBillResolveStrategy {
    RECORDEXCEPTIONTAG("A"),
    REMOVE("B");

    private final String value;

    OORBillResolveStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code, or null for a null or unknown code.
     */
    public static OORBillResolveStrategy parse(String value) {
        for (OORBillResolveStrategy strategy : values()) {
            if (strategy.getValue().equals(value)) {
                return strategy;
            }
        }
        return null;
    }
}
