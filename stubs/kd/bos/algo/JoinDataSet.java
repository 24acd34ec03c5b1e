/*
 * Part of the stand-in for the platform's DataSet engine: the builder returned by
 * DataSet.leftJoin. on(left, right) adds a key pair (several pairs must all match; values match
 * loosely, so 5L, 5 and "5" meet, and null matches nothing); select names the output columns,
 * left ones first; finish() runs the left outer join: one row per matching right row, or one row
 * with null right columns when none matches.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
        this.leftFields = left.meta.getFieldNames();
        this.rightFields = right.meta.getFieldNames();
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        int[] lk = indexes(left.meta, leftKeys.toArray(new String[0]));
        int[] rk = indexes(right.meta, rightKeys.toArray(new String[0]));
        int[] lf = indexes(left.meta, leftFields);
        int[] rf = indexes(right.meta, rightFields);
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> key = Values.keys(r, rk, true);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        String[] names = new String[lf.length + rf.length];
        System.arraycopy(leftFields, 0, names, 0, lf.length);
        System.arraycopy(rightFields, 0, names, lf.length, rf.length);
        List<Object[]> out = new ArrayList<>();
        List<Object[]> noMatch = Collections.singletonList(null);
        for (Object[] l : left.rows) {
            List<Object[]> matches = index.getOrDefault(Values.keys(l, lk, true), noMatch);
            for (Object[] r : matches) {
                Object[] o = new Object[names.length];
                for (int i = 0; i < lf.length; i++) {
                    o[i] = l[lf[i]];
                }
                for (int i = 0; r != null && i < rf.length; i++) {
                    o[lf.length + i] = r[rf[i]];
                }
                out.add(o);
            }
        }
        return new DataSet(new RowMeta(names), out);
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
        }
        return idx;
    }
}
