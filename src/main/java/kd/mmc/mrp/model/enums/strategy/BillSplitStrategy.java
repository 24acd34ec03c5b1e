/*
 * Adjust strategy configured per bill type on the plan (rearentryentity.adjuststrategy); the code
 * is copied into adjustment suggestions. The codes are this module's own choice: no code is visible
 * in the module, so stored data must use these.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {
    STRATEGY_A("A"),
    STRATEGY_B("B");

    private final String value;

    BillSplitStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this code; a null or unknown code gives the first constant, so the result
     * is never null.
     */
    public static BillSplitStrategy parseString(String value) {
        for (BillSplitStrategy strategy : values()) {
            if (strategy.getValue().equals(value)) {
                return strategy;
            }
        }
        return STRATEGY_A;
    }
}
