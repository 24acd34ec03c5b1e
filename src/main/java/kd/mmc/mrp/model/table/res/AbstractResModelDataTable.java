/*
 * Base of the in-memory resource tables (requirement, supply, BOM). Rows are Object[] kept in an
 * append-only GridData; a row's identity is its position. colIdx maps a column label to its array
 * position and index holds an inverted index (ColumnDatas) per indexed label. fill(cols, rows, ...)
 * loads source rows through the subclass hooks in this order: map the columns, setDefaultData, the
 * not-null check with type conversion, isValidDate (both forms), afterFillRow, then splitRow and
 * fill of each piece. Rows rejected by the not-null check are listed in the returned log.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.GridRowList;
import kd.mmc.mrp.model.table.RowData;

public abstract class AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient CalEnv runParam;

    protected GridData srcDatas;

    protected Map<String, Integer> colIdx = new LinkedHashMap<>();

    protected Map<String, ColumnDatas> index = new HashMap<>();

    protected MultiThreadCacheKey filterKeyName;

    private final Map<String, Class<?>> notNullableColMap = new LinkedHashMap<>();

    public AbstractResModelDataTable() {
        this.srcDatas = new GridData((String) null);
    }

    /**
     * Indexes each given column (labels upper-cased, as the column map holds them) and the
     * MATERIAL column.
     */
    public AbstractResModelDataTable(CalEnv runParam, Set<String> indexCols) {
        this();
        this.runParam = runParam;
        if (indexCols != null) {
            for (String col : indexCols) {
                if (col != null) {
                    index.put(col.toUpperCase(Locale.ENGLISH), new ColumnDatas());
                }
            }
        }
        index.putIfAbsent(DefaultField.CommonField.MATERIAL.name(), new ColumnDatas());
    }

    /**
     * The live column map: label -> array position.
     */
    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public GridData getSrcDatas() {
        return srcDatas;
    }

    /**
     * The live map of columns that must hold a value, with the class each value is converted to.
     */
    public Map<String, Class<?>> getNotNullableColMap() {
        return notNullableColMap;
    }

    public Integer size() {
        return getDatas().size();
    }

    /**
     * The cell of a row, or null when the label is not registered.
     */
    public Object getValue(String colLabel, int rowIdx) {
        Integer idx = colIdx.get(colLabel);
        if (idx == null) {
            return null;
        }
        return getDatas().get(rowIdx)[idx];
    }

    /**
     * Writes a cell and moves the row within the column's index, if the column is indexed.
     */
    public void updateValue(String colLabel, Integer rowIdx, Object value) {
        int col = colIdx.get(colLabel);
        Object old = getDatas().get(rowIdx)[col];
        getDatas().updateValue(rowIdx, col, value);
        ColumnDatas column = index.get(colLabel);
        if (column != null) {
            column.remove(old, rowIdx);
            column.put((Comparable<?>) value, rowIdx);
        }
    }

    /**
     * Indexes the row's values of every indexed column and appends the row; returns its position.
     */
    @SuppressWarnings({"rawtypes"})
    public synchronized int fill(RowData data) {
        Object[] row = data.getValues();
        int rowIdx = getDatas().size();
        for (Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
            Integer idx = colIdx.get(entry.getKey());
            if (idx != null) {
                entry.getValue().put((Comparable) row[idx], rowIdx);
            }
        }
        getDatas().add(row);
        return rowIdx;
    }

    /**
     * Indexes and appends a ready row (no load pipeline); returns its position.
     */
    public int fill(Object[] row) {
        return fill(new RowData(srcDatas, colIdx, row, -1, null));
    }

    /**
     * Loads source rows whose values follow the order of cols. Each row goes through
     * setDefaultData, the not-null check, isValidDate, afterFillRow and splitRow; every resulting
     * piece is filled. A row failing the not-null check adds its logo and the column's alias to
     * the returned log, one line per row.
     */
    public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId, String resDataId,
                              String resDataName, String modelName) {
        StringBuilder log = new StringBuilder();
        int[] positions = new int[cols.size()];
        for (int i = 0; i < positions.length; i++) {
            String col = cols.get(i);
            Integer idx = col == null ? null : colIdx.get(col.toUpperCase(Locale.ENGLISH));
            positions[i] = idx == null ? -1 : idx;
        }
        for (Object[] src : rows) {
            Object[] row = new Object[colIdx.size()];
            for (int i = 0; i < positions.length && i < src.length; i++) {
                if (positions[i] >= 0) {
                    row[positions[i]] = src[i];
                }
            }
            if (!setDefaultData(row)) {
                continue;
            }
            String failedCol = checkNotNull(row);
            if (failedCol != null) {
                log.append(getLogo(row)).append(getAlias4Name(failedCol)).append('\n');
                continue;
            }
            if (!isValidDate(runParam, row) || !isValidDate(runParam, row, modelId, resDataId)) {
                continue;
            }
            afterFillRow(row, modelId, resDataName, resDataId);
            for (Object[] piece : splitRow(row)) {
                fill(piece);
            }
        }
        return log;
    }

    /**
     * Converts the not-null columns of the row to their classes; returns the first column that is
     * null (and not ignored) or cannot be converted, or null when the row passes.
     */
    private String checkNotNull(Object[] row) {
        for (Map.Entry<String, Class<?>> entry : notNullableColMap.entrySet()) {
            Integer idx = colIdx.get(entry.getKey());
            if (idx == null) {
                continue;
            }
            Object value = row[idx];
            if (value == null) {
                if (isIgnoreNullValue(entry.getKey(), row)) {
                    continue;
                }
                return entry.getKey();
            }
            Object converted = convert(value, entry.getValue());
            if (converted == null) {
                return entry.getKey();
            }
            row[idx] = converted;
        }
        return null;
    }

    /**
     * The value as the given class (Long, Integer, BigDecimal, String; a Date becomes epoch ms for
     * Long), or null when it cannot be converted. Other classes accept instances only.
     */
    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        try {
            if (type == String.class) {
                return value.toString();
            }
            BigDecimal number;
            if (value instanceof Date) {
                number = BigDecimal.valueOf(((Date) value).getTime());
            } else if (value instanceof Number || value instanceof String) {
                number = new BigDecimal(value.toString().trim());
            } else {
                return null;
            }
            if (type == Long.class) {
                return number.longValue();
            }
            if (type == Integer.class) {
                return number.intValue();
            }
            if (type == BigDecimal.class) {
                return number;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, colIdx, getDatas().get(rowIdx), rowIdx, null);
    }

    public List<? extends RowData> fetchRow(Collection<Integer> rows) {
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Integer row : rows) {
            datas.add(fetchRow(row));
        }
        return datas;
    }

    /**
     * The live index of the column. A column without one gets an index built from the current
     * rows (read through getValue), which is then kept up to date like the others.
     */
    @SuppressWarnings({"rawtypes"})
    public ColumnDatas getCol(String colLabel) {
        ColumnDatas col = index.get(colLabel);
        if (col == null) {
            col = new ColumnDatas();
            int size = size();
            for (int i = 0; i < size; i++) {
                col.put((Comparable) getValue(colLabel, i), i);
            }
            index.put(colLabel, col);
        }
        return col;
    }

    /**
     * Drops every row and empties every index; the column map stays.
     */
    public void clear() {
        getDatas().clear();
        index.replaceAll((label, col) -> new ColumnDatas());
    }

    /**
     * Fills in column values per row (row position -> label -> value). A value is written only if
     * it is non-null and the cell is null or a number whose int value is 0; the column's index
     * follows the change.
     */
    @SuppressWarnings({"rawtypes"})
    public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
        for (Map.Entry<Integer, Map<String, Object>> rowEntry : colVals.entrySet()) {
            int rowIdx = rowEntry.getKey();
            Object[] row = getDatas().get(rowIdx);
            for (Map.Entry<String, Object> entry : rowEntry.getValue().entrySet()) {
                Integer col = colIdx.get(entry.getKey());
                Object value = entry.getValue();
                if (col == null || value == null) {
                    continue;
                }
                Object old = row[col];
                if (old != null && !(old instanceof Number && ((Number) old).intValue() == 0)) {
                    continue;
                }
                getDatas().updateValue(rowIdx, col, value);
                ColumnDatas cd = index.get(entry.getKey());
                if (cd != null) {
                    cd.remove(old, rowIdx);
                    cd.put((Comparable) value, rowIdx);
                }
            }
        }
    }

    /**
     * A description of the row for messages.
     */
    public abstract String getLogo(Object[] row);

    public String getAlias4Name(String name) {
        return name;
    }

    /**
     * Hook before the not-null check; false drops the row.
     */
    protected boolean setDefaultData(Object[] row) {
        return true;
    }

    /**
     * Gives an empty flex-metric id the value 0, so that requirement and supply keys agree; columns
     * the table does not register are skipped.
     */
    protected void setDefDlexmetric(Object[] row, String flexMetricIdCol, String flexMetricValueCol,
                                    String dependFlagCol) {
        Integer idx = colIdx.get(flexMetricIdCol);
        if (idx != null && row[idx] == null) {
            row[idx] = 0L;
        }
    }

    protected boolean isValidDate(CalEnv env, Object[] row) {
        return true;
    }

    protected boolean isValidDate(CalEnv env, Object[] row, String modelId, String resDataId) {
        return true;
    }

    /**
     * Whether a null in a not-null column is accepted for this row.
     */
    protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
        return false;
    }

    /**
     * The rows to store for one loaded row; by default the row itself.
     */
    protected Object[][] splitRow(Object[] row) {
        return new Object[][] {row};
    }

    /**
     * Hook after validation, before splitting and indexing.
     */
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
    }

    private GridRowList getDatas() {
        return srcDatas.getDatas();
    }
}
