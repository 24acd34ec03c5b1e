/*
 * Supply rule of a supply-network row (supplyrule). The codes are this module's own choice: no code
 * is visible in the module, so stored data must use these.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSupplyStrategy {
    RULE_A("A"),
    RULE_B("B");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code; a null or unknown code gives the first constant.
     */
    public static BillSupplyStrategy parseString(String value) {
        for (BillSupplyStrategy strategy : values()) {
            if (strategy.getValue().equals(value)) {
                return strategy;
            }
        }
        return RULE_A;
    }
}
