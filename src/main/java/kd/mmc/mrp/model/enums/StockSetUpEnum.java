/*
 * Stock set-up values of an inventory supply strategy. With IS_NOT_MRP_WAREHOUSE a supply org gets
 * no centre warehouse.
 */
package kd.mmc.mrp.model.enums;

public enum StockSetUpEnum {
    /**
     * Code chosen by this module (no code is visible in the module); it is the value the plan model
     * stores as stock set-up when out-of-range warehouses are considered.
     */
    IS_NOT_MRP_WAREHOUSE("1");

    private final String value;

    StockSetUpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
