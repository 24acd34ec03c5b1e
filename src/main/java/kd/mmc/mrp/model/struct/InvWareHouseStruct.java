/*
 * One warehouse (and location) of an inventory supply, with its priority and whether it is a
 * waste warehouse.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

public class InvWareHouseStruct {

    private BigDecimal priority;

    private String warehouseId;

    private String locationId;

    private boolean wasteWH;

    public InvWareHouseStruct() {
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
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

    public void setWasteWH(boolean wasteWH) {
        this.wasteWH = wasteWH;
    }
}
