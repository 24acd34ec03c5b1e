/*
 * Inventory supply of one supply org for a demand org: priority, ratio, the centre warehouse (if
 * any), the warehouses in order and per-material settings. The collections are never null.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain holder filled only through setters; nothing here checks that its fields agree, so
 * whoever fills it must keep them consistent.
 */
public class InvSupplyStruct {

    /**
     * Null until set, with no default, so code that compares priorities must handle a missing
     * value.
     */
    private BigDecimal priority;

    private BigDecimal ratio;

    /**
     * This flag is set apart from the warehouse and location ids, so true does not guarantee an
     * id, and setting an id does not raise the flag.
     */
    private boolean containsCenterWarehouse;

    private String centerWarehouseId;

    private String centerLocationId;

    private final List<InvWareHouseStruct> invWareHouses = new ArrayList<>();

    private final Map<String, MaterialStruct> materials = new HashMap<>();

    public InvSupplyStruct() {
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

    public boolean isContainsCenterWarehouse() {
        return containsCenterWarehouse;
    }

    public void setContainsCenterWarehouse(boolean containsCenterWarehouse) {
        this.containsCenterWarehouse = containsCenterWarehouse;
    }

    public String getCenterWarehouseId() {
        return centerWarehouseId;
    }

    public void setCenterWarehouseId(String centerWarehouseId) {
        this.centerWarehouseId = centerWarehouseId;
    }

    public String getCenterLocationId() {
        return centerLocationId;
    }

    public void setCenterLocationId(String centerLocationId) {
        this.centerLocationId = centerLocationId;
    }

    /**
     * Returns the list itself, not a copy, so additions go straight into this instance and keep
     * the order in which they are made.
     */
    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }

    /**
     * A HashMap: putting an existing key replaces the earlier entry, and iteration order is
     * unspecified.
     */
    public Map<String, MaterialStruct> getMaterials() {
        return materials;
    }
}
