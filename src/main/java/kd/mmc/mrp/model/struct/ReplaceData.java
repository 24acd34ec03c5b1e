/*
 * A replacement requirement gathered for the replacement log: material, method, strategy, its
 * requirement row and, optionally, further requirement rows (null when none).
 */
package kd.mmc.mrp.model.struct;

import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Carries references, not copies: each field starts null and is set or returned as is, with no
 * checks.
 */
public class ReplaceData {

    private String material;

    private String replaceMethod;

    private String replaceStra;

    /**
     * Held by reference; when the row is a table view rather than a clone, RowData.update through
     * it writes into the stored table row.
     */
    private RequireRowData requireRowData;

    private List<RequireRowData> dataList;

    public ReplaceData() {
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    /**
     * Returns the field's list itself, so changes made by the caller change this object's list.
     */
    public List<RequireRowData> getDataList() {
        return dataList;
    }
}
