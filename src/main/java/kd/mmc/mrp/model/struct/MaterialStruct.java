/*
 * Inventory supply settings of one material within a supply org: warehouse, location, priority and
 * ratio.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/**
 * Plain holder with no validation: all four fields start null, so readers of priority or ratio
 * must expect null until a setter runs.
 */
public class MaterialStruct {

    private String warehouseId;

    private String locationId;

    /**
     * Priority and ratio are BigDecimal, so compare them with compareTo rather than equals, which
     * also checks scale (1.0 and 1.00 are not equal).
     */
    private BigDecimal priority;

    private BigDecimal ratio;

    public MaterialStruct() {
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }
}
