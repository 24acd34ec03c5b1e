/*
 * Part of the stand-in for the platform's DataSet engine: the builder returned by
 * DataSet.groupBy. Rows are grouped by loosely equal key values (null keys form their own group,
 * groups keep the order of their first row). finish() gives the key columns in order, then one
 * column per max/sum in call order, named by the alias or else by the field; reduceGroup hands
 * each group to a ReduceGroupFunction instead.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> names = new ArrayList<>();
    private final List<Integer> fields = new ArrayList<>();
    private final List<Boolean> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    /** Largest non-null value (loose order). */
    public GroupbyDataSet max(String field, String alias) {
        return add(field, alias, false);
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** Sum of the non-null values as BigDecimal; null when all are null. */
    public GroupbyDataSet sum(String field, String alias) {
        return add(field, alias, true);
    }

    private GroupbyDataSet add(String field, String alias, boolean sum) {
        fields.add(source.meta.getFieldIndex(field));
        names.add(alias);
        sums.add(sum);
        return this;
    }

    public DataSet finish() {
        int[] keyIdx = keyIndexes();
        String[] outNames = new String[keyIdx.length + names.size()];
        for (int i = 0; i < keyIdx.length; i++) {
            outNames[i] = source.meta.getFieldName(keyIdx[i]);
        }
        for (int i = 0; i < names.size(); i++) {
            outNames[keyIdx.length + i] = names.get(i);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(keyIdx).values()) {
            Object[] o = new Object[outNames.length];
            for (int i = 0; i < keyIdx.length; i++) {
                o[i] = group.get(0)[keyIdx[i]];
            }
            for (int a = 0; a < fields.size(); a++) {
                o[keyIdx.length + a] = aggregate(group, fields.get(a), sums.get(a));
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(outNames), out);
    }

    /** Calls the function once per group; its arrays form the result. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(keyIndexes()).values()) {
            reduce(source.meta, group, function, out);
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    static void reduce(RowMeta meta, List<Object[]> group, ReduceGroupFunction function, List<Object[]> out) {
        List<Row> rows = new ArrayList<>(group.size());
        for (Object[] r : group) {
            rows.add(new Row(meta, r));
        }
        Iterator<Object[]> result = function.reduce(rows.iterator());
        while (result != null && result.hasNext()) {
            out.add(result.next());
        }
    }

    private int[] keyIndexes() {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = source.meta.getFieldIndex(keys[i]);
        }
        return idx;
    }

    private Map<List<Object>, List<Object[]>> groups(int[] keyIdx) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows) {
            groups.computeIfAbsent(Values.keys(r, keyIdx, false), k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    private static Object aggregate(List<Object[]> group, int idx, boolean sum) {
        Object result = null;
        for (Object[] r : group) {
            Object v = r[idx];
            if (v == null) {
                continue;
            }
            if (sum) {
                BigDecimal b = Values.toBig(v);
                result = result == null ? b : ((BigDecimal) result).add(b);
            } else if (result == null || Values.compare(v, result) > 0) {
                result = v;
            }
        }
        return result;
    }
}
