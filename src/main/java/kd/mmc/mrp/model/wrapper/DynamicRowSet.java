/*
 * Holds one row set as plain mutable state: column names, rows grouped under string keys as lists
 * of value arrays, a DataSet, and identifying strings for a model and a source entity. No method
 * checks or derives anything. Each getter returns the stored reference, so a caller that changes
 * the returned array, map or lists changes this object's state.
 */
package kd.mmc.mrp.model.wrapper;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.algo.DataSet;

public class DynamicRowSet {
    private String[] metas;
    private HashMap<String, ArrayList<Object[]>> rows;

    private DataSet ds;

    private String modelId;

    private String modelNumber;

    private String sourceEntity;

    public String[] getMetas() {
        return metas;
    }

    public void setMetas(String[] metas) {
        this.metas = metas;
    }

    public HashMap<String, ArrayList<Object[]>> getRows() {
        return rows;
    }

    public void setRows(HashMap<String, ArrayList<Object[]>> rows) {
        this.rows = rows;
    }

    public DataSet getData() {
        return ds;
    }

    public void setData(DataSet ds) {
        this.ds = ds;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }
}
