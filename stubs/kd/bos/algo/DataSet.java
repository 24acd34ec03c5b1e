/*
 * Stand-in for the platform's DataSet engine: a table of rows held in memory (a RowMeta and a
 * list of value arrays). Every transform (where, select, updateField, addField, union, groupBy,
 * leftJoin, orderBy, distinct, ...) evaluates at once and returns a new DataSet; none consumes or
 * changes its input. Expressions are those of Expression; values compare loosely as in Values.
 * Rows can be read with for-each / iterator() (always from the first row) or with the cursor
 * methods hasNext() / next().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    // ---- reading ----

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public void close() {
    }

    /** Number of non-null values of field, or of distinct ones. */
    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[idx] != null && (!distinct || seen.add(Values.key(r[idx], false)))) {
                n++;
            }
        }
        return n;
    }

    // ---- transforms ----

    public DataSet copy() {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(r.clone());
        }
        return new DataSet(meta, out);
    }

    /** Keeps the rows on which the predicate is true (a null result counts as false). */
    public DataSet where(String expr) {
        Expression.Node n = Expression.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Values.truth(n.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet filter(String expr) {
        return where(expr);
    }

    /** Comma-separated items "expr", "expr alias" or "expr as alias". */
    public DataSet select(String items) {
        List<Expression.Item> list = Expression.parseList(items, meta);
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[names.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = list.get(i).node.eval(r);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    /** Replaces each field by its expression, all evaluated on the unchanged row. */
    public DataSet updateFields(String[] fields, String[] exprs) {
        int[] idx = new int[fields.length];
        Expression.Node[] nodes = new Expression.Node[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
            nodes[i] = Expression.parse(exprs[i], meta);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = r.clone();
            for (int i = 0; i < idx.length; i++) {
                o[idx[i]] = nodes[i].eval(r);
            }
            out.add(o);
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    /** Appends one column per expression, named by the alias at the same position. */
    public DataSet addFields(String[] exprs, String[] aliases) {
        int width = meta.getFieldCount();
        String[] names = Arrays.copyOf(meta.getFieldNames(), width + exprs.length);
        Expression.Node[] nodes = new Expression.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            names[width + i] = aliases[i];
            nodes[i] = Expression.parse(exprs[i], meta);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, names.length);
            for (int i = 0; i < nodes.length; i++) {
                o[width + i] = nodes[i].eval(r);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet removeFields(String[] fields) {
        Set<Integer> removed = new HashSet<>();
        for (String f : fields) {
            removed.add(meta.getFieldIndex(f));
        }
        int[] keep = new int[meta.getFieldCount() - removed.size()];
        for (int i = 0, k = 0; i < meta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                keep[k++] = i;
            }
        }
        return project(keep);
    }

    /** The given columns, in the given order. */
    DataSet project(int[] idx) {
        String[] names = new String[idx.length];
        for (int i = 0; i < idx.length; i++) {
            names[i] = meta.getFieldName(idx[i]);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = r[idx[i]];
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** UNION ALL by column position; the result has this set's row meta. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("Union of data sets with " + meta.getFieldCount() + " and "
                    + other.meta.getFieldCount() + " fields");
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    /** Items "f", "f asc", "f desc"; an item may hold several, separated by commas. Nulls first. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                int idx = meta.getFieldIndex(words[0]);
                Comparator<Object[]> c = (a, b) -> Values.compareNullsFirst(a[idx], b[idx]);
                order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("desc") ? c.reversed() : c);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(Values.keys(r, all, false))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** The whole set as one group. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> out = new ArrayList<>();
        GroupbyDataSet.reduce(meta, rows, function, out);
        return new DataSet(function.getResultRowMeta(), out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Stores a copy of the rows in the process-wide cache under a new id. */
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(meta, copy().rows);
    }
}
