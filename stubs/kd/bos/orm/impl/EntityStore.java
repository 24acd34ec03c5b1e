/*
 * Stand-in for the platform's database behind ORM, QueryServiceHelper, BusinessDataServiceHelper
 * and SaveServiceHelper: one process-wide in-memory store of records (DynamicObjects with their
 * entry rows) by entity name and id. Writes store a deep copy (references stay references),
 * reads hand out copies. A query flattens each record into rows whose columns are the paths that
 * the select list, the filters and the order-by name (one row per entry row of the entries named,
 * header values repeated), and runs filter, order-by and select on the DataSet engine.
 * mrp_assmaterial_log is kept as another name of mrp_caculate_log.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final Map<String, String> ALIASES = Collections.singletonMap("mrp_assmaterial_log", "mrp_caculate_log");

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "case", "when", "then", "else", "end", "as", "true", "false", "asc", "desc", "distinct"));

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

    private EntityStore() {
    }

    /** The stored name of an entity or entry path (aliases replaced). */
    public static String canonical(String entityPath) {
        int dot = entityPath.indexOf('.');
        String head = dot < 0 ? entityPath : entityPath.substring(0, dot);
        String target = ALIASES.get(head);
        return target == null ? entityPath : target + entityPath.substring(head.length());
    }

    /** Normalised map key of a primary key: numbers and numeric text become Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return pk instanceof BigDecimal ? (Object) ((BigDecimal) pk).longValue() : (Object) ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            try {
                return Long.valueOf(((String) pk).trim());
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(canonical(entity), k -> new LinkedHashMap<>());
    }

    private static String entityOf(DynamicObject obj) {
        if (obj.getDataEntityType() == null) {
            throw new IllegalArgumentException("object has no entity type: " + obj);
        }
        return obj.getDataEntityType().getName();
    }

    // ---------------------------------------------------------------- writes

    /** Stores the object itself (no copy), replacing a record with the same id. */
    public static synchronized void put(DynamicObject record) {
        table(entityOf(record)).put(key(record.getPkValue()), record);
    }

    /** Gives the object and its entry rows ids where missing, then stores a deep copy (upsert). */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        put(copy(obj, false));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /**
     * Deletes the records of an entity matching the filters, or, for a path "entity.entry[.sub]",
     * the rows of that entry in the matching records.
     */
    public static synchronized void delete(String entityPath, QFilter[] filters) {
        String[] segments = canonical(entityPath).split("\\.");
        for (Object pk : matchingKeys(segments[0], filters)) {
            if (segments.length == 1) {
                table(segments[0]).remove(pk);
            } else {
                clearEntries(table(segments[0]).get(pk), segments, 1);
            }
        }
    }

    private static void clearEntries(DynamicObject obj, String[] segments, int index) {
        Object rows = obj == null ? null : obj.getValueMap().get(segments[index]);
        if (!(rows instanceof DynamicObjectCollection)) {
            return;
        }
        if (index == segments.length - 1) {
            ((DynamicObjectCollection) rows).clear();
        } else {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                clearEntries(row, segments, index + 1);
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /**
     * Copy of the object with its entry rows. For reading, references are replaced by shallow
     * copies of the stored record they point to (or of themselves when it is not stored).
     */
    private static DynamicObject copy(DynamicObject obj, boolean forRead) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getItemType(), copy)
                        : new DynamicObjectCollection(src.getItemType(), copy);
                for (DynamicObject row : src) {
                    DynamicObject r = copy(row, forRead);
                    r.setParent(copy);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject && forRead) {
                DynamicObject target = resolve((DynamicObject) v);
                DynamicObject ref = new DynamicObject(target.getDataEntityType());
                for (Map.Entry<String, Object> r : target.getValueMap().entrySet()) {
                    ref.set(r.getKey(), r.getValue());
                }
                v = ref;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** The stored record a reference points to, or the reference itself. */
    private static DynamicObject resolve(DynamicObject ref) {
        if (ref.getDataEntityType() == null || ref.getPkValue() == null) {
            return ref;
        }
        Map<Object, DynamicObject> t = DATA.get(ref.getDataEntityType().getName());
        DynamicObject live = t == null ? null : t.get(key(ref.getPkValue()));
        return live == null ? ref : live;
    }

    // ---------------------------------------------------------------- reads

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject live(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    /** Whether a record with this id is stored. */
    public static synchronized boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(key(pk));
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject read(String entity, Object pk) {
        DynamicObject rec = pk == null ? null : table(entity).get(key(pk));
        return rec == null ? null : copy(rec, true);
    }

    /** Copies of the records that have a row matching all filters. */
    public static synchronized List<DynamicObject> readMatching(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : matchingKeys(entity, filters)) {
            list.add(copy(table(entity).get(pk), true));
        }
        return list;
    }

    private static Set<Object> matchingKeys(String entity, QFilter[] filters) {
        Set<Object> keys = new LinkedHashSet<>();
        for (Row row : query(entity, "id", filters, null, 0)) {
            keys.add(key(row.get(0)));
        }
        return keys;
    }

    /** Runs a query on the records of the entity; see the class comment. */
    public static synchronized DataSet query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        String name = canonical(entity);
        MainEntityType type = MainEntityType.get(name);
        if (fields == null || "*".equals(fields.trim())) {
            fields = String.join(",", type.getFieldNames());
        }
        Map<String, String> found = new LinkedHashMap<>();
        collectPaths(fields, true, found);
        if (filters != null) {
            for (QFilter qf : filters) {
                if (qf != null) {
                    collectPaths(qf.toString(), false, found);
                }
            }
        }
        if (orderBy != null) {
            collectPaths(orderBy, false, found);
        }
        String[] paths = found.values().toArray(new String[0]);

        // split each path into its entry part and its field part
        String[] entryOf = new String[paths.length];
        String[] fieldOf = new String[paths.length];
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            String[] segments = paths[i].split("\\.");
            MainEntityType t = type;
            String prefix = "";
            int s = 0;
            while (s < segments.length && t.isEntry(segments[s])) {
                prefix = prefix.isEmpty() ? segments[s] : prefix + "." + segments[s];
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                t = t.getEntryType(segments[s]);
                s++;
            }
            entryOf[i] = prefix;
            fieldOf[i] = String.join(".", Arrays.asList(segments).subList(s, segments.length));
        }
        entries.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);

        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject rec : table(name).values()) {
            for (Map<String, DynamicObject> ctx : expand(rec, entries)) {
                Object[] row = new Object[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    row[i] = value(ctx.get(entryOf[i]), fieldOf[i]);
                }
                rows.add(row);
            }
        }

        DataSet ds = new DataSet(new RowMeta(paths), rows);
        if (filters != null) {
            for (QFilter qf : filters) {
                if (qf != null) {
                    ds = ds.filter(qf.toString());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] items = orderBy.split(",");
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i].trim();
            }
            ds = ds.orderBy(items);
        }
        ds = ds.select(fields);
        if (top > 0) {
            List<Object[]> first = new ArrayList<>();
            int width = ds.getRowMeta().getFieldCount();
            Iterator<Row> it = ds.iterator();
            while (first.size() < top && it.hasNext()) {
                Row r = it.next();
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    values[i] = r.get(i);
                }
                first.add(values);
            }
            ds = new DataSet(new RowMeta(ds.getRowMeta().getFieldNames()), first);
        }
        return ds;
    }

    /**
     * The combinations of entry rows of one record: each maps an entry path ("" for the header)
     * to the row, or to null when the entry has no rows.
     */
    private static List<Map<String, DynamicObject>> expand(DynamicObject rec, List<String> entries) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", rec);
        list.add(first);
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String parentPath = dot < 0 ? "" : entry.substring(0, dot);
            String entryName = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                DynamicObject parent = ctx.get(parentPath);
                Object v = parent == null ? null : parent.getValueMap().get(entryName);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection
                        ? (DynamicObjectCollection) v : Collections.<DynamicObject>emptyList();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            list = next;
        }
        return list;
    }

    /** Value of a field path (through references) on an object; a reference gives its id. */
    private static Object value(DynamicObject obj, String field) {
        if (obj == null || field.isEmpty()) {
            return null;
        }
        String[] segments = field.split("\\.");
        Object v = obj.get(segments[0]);
        for (int i = 1; i < segments.length; i++) {
            if (v instanceof DynamicObject) {
                v = resolve((DynamicObject) v).get(segments[i]);
            } else if (v == null || v instanceof DynamicObjectCollection || !"id".equals(segments[i])) {
                v = null;
            }
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** Flat objects of the result rows, named by the result columns. */
    public static DynamicObjectCollection toCollection(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            list.add(obj);
        }
        return list;
    }

    // ---------------------------------------------------------------- path scanning

    /**
     * Adds the field paths named in an expression list: identifiers that are not keywords,
     * function names, cast types or (in a select list) aliases.
     */
    private static void collectPaths(String text, boolean selectList, Map<String, String> found) {
        List<String> tokens = tokenize(text);
        List<List<String>> items = new ArrayList<>();
        List<String> item = new ArrayList<>();
        int depth = 0;
        for (String t : tokens) {
            if ("(".equals(t)) {
                depth++;
            } else if (")".equals(t)) {
                depth--;
            }
            if (",".equals(t) && depth == 0) {
                items.add(item);
                item = new ArrayList<>();
            } else {
                item.add(t);
            }
        }
        items.add(item);
        for (List<String> it : items) {
            int alias = -1;
            int n = it.size();
            if (selectList && n >= 2 && isIdentifier(it.get(n - 1)) && !isKeyword(it.get(n - 1))) {
                String prev = it.get(n - 2);
                if (isIdentifier(prev) || prev.startsWith("'") || Character.isDigit(prev.charAt(0)) || ")".equals(prev)) {
                    alias = n - 1;
                }
            }
            for (int i = 0; i < n; i++) {
                String t = it.get(i);
                if (i == alias || !isIdentifier(t) || isKeyword(t)
                        || i + 1 < n && "(".equals(it.get(i + 1))
                        || i > 0 && "as".equalsIgnoreCase(it.get(i - 1))) {
                    continue;
                }
                found.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
            }
        }
    }

    private static boolean isIdentifier(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isKeyword(String t) {
        return KEYWORDS.contains(t.toLowerCase(Locale.ROOT));
    }

    /** Identifiers (with dots), numbers, quoted strings and single-character symbols. */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isDigit(c)) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
            tokens.add(text.substring(start, Math.min(i, text.length())));
        }
        return tokens;
    }
}
