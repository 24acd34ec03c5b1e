/*
 * Keeps string-keyed rows that look like maps of column name to value but are stored as Object
 * arrays in a GridData. The first put fixes the column layout, later rows are spread into arrays
 * by that layout, and get rebuilds a new map from the array on every call. Editing a returned map
 * therefore does not change the table. Only put, get, containsKey and clear work; the other map
 * methods throw.
 */
package kd.mmc.mrp.model.table.res;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.GridData;

public class MaterialPlanInfoTable implements Map<String, HashMap<String, Object>> {
    /**
     * Maps each key to its row index in srcDatas.
     */
    private HashMap<String, Integer> mappings = new HashMap<>();

    /**
     * Maps column name to array position, in the iteration order of the first value's key set;
     * clear never resets it.
     */
    private HashMap<String, Integer> cols = new HashMap<>();

    protected GridData srcDatas;

    public MaterialPlanInfoTable(IMRPEnvProvider ctx) {
        this.srcDatas = new GridData(ctx);
    }

    public boolean containsKey(Object key) {
        return this.mappings.containsKey(key);
    }

    public HashMap<String, Object> get(Object key) {
        Integer rowIdx = this.mappings.get(key);
        if (rowIdx == null) {
            return null;
        }
        return realGet(rowIdx);
    }

    private HashMap<String, Object> realGet(Integer rowIdx) {
        HashMap<String, Object> ret = new HashMap<>();
        Object[] row = this.srcDatas.getDatas().get(rowIdx.intValue());
        for (Map.Entry<String, Integer> entry : this.cols.entrySet())
            ret.put(entry.getKey(), row[entry.getValue().intValue()]);
        return ret;
    }

    public HashMap<String, Object> put(String key, HashMap<String, Object> value) {
        // Later values with extra keys lose them, and keys they lack are stored as null.
        if (this.cols.isEmpty()) {
            int colIdx = 0;
            for (String colLabel : value.keySet())
                this.cols.put(colLabel, Integer.valueOf(colIdx++));
        }
        Object[] row = new Object[this.cols.size()];
        for (Map.Entry<String, Integer> entry : this.cols.entrySet())
            row[entry.getValue().intValue()] = value.get(entry.getKey());
        // A repeated key appends a new row and points the key at it, while the old row stays in
        // the grid. Example: the first put of "M1" lands at row 0, a second at row 1, and the
        // second returns row 0 rebuilt as a map.
        Integer old = this.mappings.get(key);
        this.mappings.put(key, Integer.valueOf(this.srcDatas.getDatas().size()));
        this.srcDatas.getDatas().add(row);
        if (old != null)
            return realGet(old);
        return null;
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("not implemented.");
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("not implemented.");
    }

    public HashMap<String, Object> remove(Object key) {
        throw new UnsupportedOperationException("not implemented.");
    }

    public void putAll(Map<? extends String, ? extends HashMap<String, Object>> m) {
        throw new UnsupportedOperationException("not implemented.");
    }

    /**
     * Clears rows and keys but keeps the column layout.
     */
    public void clear() {
        this.srcDatas.getDatas().clear();
        this.mappings.clear();
    }

    public Set<String> keySet() {
        throw new UnsupportedOperationException("not implemented.");
    }

    public Collection<HashMap<String, Object>> values() {
        throw new UnsupportedOperationException("not implemented.");
    }

    public Set<Map.Entry<String, HashMap<String, Object>>> entrySet() {
        throw new UnsupportedOperationException("not implemented.");
    }

    public int size() {
        throw new UnsupportedOperationException("not implemented.");
    }
}
