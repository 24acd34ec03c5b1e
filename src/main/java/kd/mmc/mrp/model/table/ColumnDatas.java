/*
 * Inverted index of one table column: value -> ascending list of row positions. Keys are
 * normalised so that numbers and numeric text meet in one bucket (5, 5L, "5" and
 * new BigDecimal("5.0") are one key); null is a key of its own. get never returns null and leaves
 * out removed rows (a live set handed in by the table), locked rows and, when a filter is set, the
 * rows outside it; the filter is used by the next get only.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnDatas implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stands for the null key in the bucket map. */
    private static final String NULL_KEY = "\u0000NULL";

    private final Map<Object, Bucket> buckets = new LinkedHashMap<>();

    private Set<Integer> removedRows;

    private final Set<Integer> lockedRows = new HashSet<>();

    private Set<Integer> filter;

    public ColumnDatas() {
    }

    @SuppressWarnings("rawtypes")
    public void put(Comparable key, int row) {
        Object norm = normalize(key);
        Bucket bucket = buckets.get(norm);
        if (bucket == null) {
            bucket = new Bucket(key);
            buckets.put(norm, bucket);
        }
        List<Integer> rows = bucket.rows;
        if (rows.isEmpty() || rows.get(rows.size() - 1) < row) {
            rows.add(row);
            return;
        }
        int pos = Collections.binarySearch(rows, row);
        if (pos < 0) {
            rows.add(-pos - 1, row);
        }
    }

    public void remove(Object key, int row) {
        Object norm = normalize(key);
        Bucket bucket = buckets.get(norm);
        if (bucket == null) {
            return;
        }
        int pos = Collections.binarySearch(bucket.rows, row);
        if (pos >= 0) {
            bucket.rows.remove(pos);
        }
        if (bucket.rows.isEmpty()) {
            buckets.remove(norm);
        }
    }

    /**
     * A new list of the key's rows, ascending, without removed and locked rows and, if a filter
     * was set, only the filter's rows. The filter is dropped afterwards.
     */
    public List<Integer> get(Object key) {
        Set<Integer> currentFilter = filter;
        filter = null;
        Bucket bucket = buckets.get(normalize(key));
        if (bucket == null) {
            return new ArrayList<>(0);
        }
        List<Integer> ret = new ArrayList<>(bucket.rows.size());
        for (Integer row : bucket.rows) {
            if (removedRows != null && removedRows.contains(row)) {
                continue;
            }
            if (lockedRows.contains(row)) {
                continue;
            }
            if (currentFilter != null && !currentFilter.contains(row)) {
                continue;
            }
            ret.add(row);
        }
        return ret;
    }

    /**
     * The first stored row of the key, ignoring removed, locked and filtered rows; null if none.
     */
    public Integer getFirstNoCheck(Object key) {
        Bucket bucket = buckets.get(normalize(key));
        return bucket == null || bucket.rows.isEmpty() ? null : bucket.rows.get(0);
    }

    /**
     * Iterates over the keys, each given as first put (null included).
     */
    public Iterator<?> iterator() {
        List<Object> keys = new ArrayList<>(buckets.size());
        for (Bucket bucket : buckets.values()) {
            keys.add(bucket.key);
        }
        return keys.iterator();
    }

    /**
     * Keeps the caller's set itself, so later changes to it apply.
     */
    public void setRemovedRows(Set<Integer> removedRows) {
        this.removedRows = removedRows;
    }

    public void lockRows(Set<Integer> rows) {
        lockedRows.addAll(rows);
    }

    public void unLockRows(Set<Integer> rows) {
        lockedRows.removeAll(rows);
    }

    public void setFilter(Set<Integer> filter) {
        this.filter = filter;
    }

    /**
     * Numbers and numeric text become their plain decimal text without trailing zeros, null
     * becomes a marker; any other value is its own key.
     */
    private static Object normalize(Object key) {
        if (key == null) {
            return NULL_KEY;
        }
        BigDecimal number = null;
        if (key instanceof BigDecimal) {
            number = (BigDecimal) key;
        } else if (key instanceof BigInteger) {
            number = new BigDecimal((BigInteger) key);
        } else if (key instanceof Double || key instanceof Float) {
            double d = ((Number) key).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return key;
            }
            number = BigDecimal.valueOf(d);
        } else if (key instanceof Number) {
            return Long.toString(((Number) key).longValue());
        } else if (key instanceof String && isNumeric((String) key)) {
            String text = ((String) key).trim();
            if (isPlainInteger(text)) {
                return text;
            }
            number = new BigDecimal(text);
        }
        if (number == null) {
            return key;
        }
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }

    private static boolean isNumeric(String s) {
        String t = s.trim();
        int len = t.length();
        int i = 0;
        if (len > 0 && (t.charAt(0) == '-' || t.charAt(0) == '+')) {
            i = 1;
        }
        boolean digits = false;
        boolean dot = false;
        for (; i < len; i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return false;
            }
        }
        return digits;
    }

    /**
     * Integer text already in normal form: no sign other than a leading minus, no leading zeros,
     * no "-0".
     */
    private static boolean isPlainInteger(String t) {
        int start = t.charAt(0) == '-' ? 1 : 0;
        if (t.charAt(0) == '+' || t.indexOf('.') >= 0 || t.length() == start) {
            return false;
        }
        if (t.charAt(start) == '0') {
            return t.length() == 1;
        }
        return true;
    }

    private static final class Bucket implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object key;

        private final List<Integer> rows = new ArrayList<>(1);

        private Bucket(Object key) {
            this.key = key;
        }
    }
}
