/*
 * Stand-in for the platform's raw SQL access. Statements run for real on one embedded H2
 * database whose tables (schema.sql beside this file) mirror entities of the stand-in entity
 * store, so that raw SQL and the entity APIs see one store: before a statement, the rows of every
 * mapped table it names are copied from the store into the table; after a statement that writes,
 * the written table's rows are copied back into the store (fields are the column names without
 * their leading "f"). Every route reaches the same database.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DB {

    /** One mapped table: entity path (entity[.entry[.subentry]]), own id column, parent column. */
    private static final class Table {
        final String name;
        final String entity;
        final String[] entries;
        final String idColumn;
        final String parentColumn;
        final List<String> columns = new ArrayList<>();

        Table(String[] mapping) {
            name = mapping[0];
            String[] path = mapping[1].split("\\.");
            entity = path[0];
            entries = java.util.Arrays.copyOfRange(path, 1, path.length);
            idColumn = mapping[2];
            parentColumn = mapping.length > 3 ? mapping[3] : null;
        }
    }

    private static final Pattern WRITE = Pattern.compile("^\\s*(?:insert\\s+into|update|delete\\s+from)\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private static Connection connection;
    private static final Map<String, Table> TABLES = new LinkedHashMap<>();

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * The route argument is ignored here, unlike the platform, where it chooses the database. Only
     * tables created from schema.sql exist in this stub, so a statement naming any other table
     * fails with an IllegalStateException instead of running.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int update(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement ps = prepare(sql.getSql())) {
            bind(ps, sql.getParams());
            int count = ps.executeUpdate();
            writeBack(sql.getSql());
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(sql.getSql(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            writeBack(sql);
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Opens the database on first use, then copies the tables the statement names from the store. */
    private static PreparedStatement prepare(String sql) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd-bos-db;DB_CLOSE_DELAY=-1");
            createTables();
        }
        for (Table table : TABLES.values()) {
            if (Pattern.compile("\\b" + table.name + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                copyIn(table);
            }
        }
        return connection.prepareStatement(sql);
    }

    private static void createTables() throws SQLException {
        String script;
        try (InputStream in = DB.class.getResourceAsStream("schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String[] mapping = null;
        StringBuilder ddl = new StringBuilder();
        for (String line : script.split("\n")) {
            if (line.startsWith("--@")) {
                mapping = line.substring(3).trim().split("\\s+");
            } else if (!line.startsWith("--")) {
                ddl.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    try (Statement st = connection.createStatement()) {
                        st.execute(ddl.toString());
                    }
                    Table table = new Table(mapping);
                    try (ResultSet rs = connection.getMetaData().getColumns(null, null, table.name.toUpperCase(Locale.ENGLISH), null)) {
                        while (rs.next()) {
                            table.columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
                        }
                    }
                    TABLES.put(table.name, table);
                    ddl.setLength(0);
                }
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toColumn(params[i]));
        }
    }

    private static Object toColumn(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    private static String field(String column) {
        return column.substring(1);
    }

    /** The rows of a table's level, each with the id of the row one level up (null for headers). */
    private static void collect(DynamicObject parent, Object parentId, String[] entries, int level,
            List<Object[]> rows) {
        if (level == entries.length) {
            rows.add(new Object[]{parent, parentId});
            return;
        }
        for (DynamicObject row : parent.getDynamicObjectCollection(entries[level])) {
            collect(row, parent.getPkValue(), entries, level + 1, rows);
        }
    }

    private static List<Object[]> storeRows(Table table) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject header : BusinessDataServiceHelper.load(table.entity, "id", null)) {
            collect(header, null, table.entries, 0, rows);
        }
        return rows;
    }

    private static void copyIn(Table table) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("delete from " + table.name);
        }
        String sql = "insert into " + table.name + " (" + String.join(",", table.columns) + ") values ("
                + String.join(",", Collections.nCopies(table.columns.size(), "?")) + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Object[] row : storeRows(table)) {
                DynamicObject data = (DynamicObject) row[0];
                for (int i = 0; i < table.columns.size(); i++) {
                    String column = table.columns.get(i);
                    Object value = column.equals(table.idColumn) ? data.getPkValue()
                            : column.equals(table.parentColumn) ? row[1] : data.get(field(column));
                    ps.setObject(i + 1, toColumn(value));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** Copies the rows of the table a write statement changed back into the store. */
    private static void writeBack(String sql) throws SQLException {
        // Only statements whose text begins with insert into, update or delete from are copied
        // back into the store. Any other write, such as merge, changes only the H2 table, and the
        // next statement naming that table replaces its rows from the store. On the platform every
        // committed write lasts.
        Matcher m = WRITE.matcher(sql);
        Table table = m.find() ? TABLES.get(m.group(1).toLowerCase(Locale.ENGLISH)) : null;
        if (table == null) {
            return;
        }
        // Headers by id, and the rows one level above the table's rows by id.
        Map<Object, DynamicObject> headers = new HashMap<>();
        Map<Object, DynamicObject[]> parents = new HashMap<>();
        for (DynamicObject header : BusinessDataServiceHelper.load(table.entity, "id", null)) {
            headers.put(header.getPkValue(), header);
            List<Object[]> above = new ArrayList<>();
            if (table.entries.length > 0) {
                collect(header, null, java.util.Arrays.copyOf(table.entries, table.entries.length - 1), 0, above);
            }
            for (Object[] row : above) {
                parents.put(((DynamicObject) row[0]).getPkValue(), new DynamicObject[]{header, (DynamicObject) row[0]});
            }
        }
        // Store rows are only added or updated from the table, never removed. A row that a delete
        // took out of the table therefore stays in the store, and later statements naming the
        // table see it again, unlike a real table.
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("select * from " + table.name)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Object id = rs.getObject(table.idColumn);
                DynamicObject header;
                DynamicObject target;
                if (table.entries.length == 0) {
                    header = headers.computeIfAbsent(id, k -> newHeader(table.entity, k));
                    target = header;
                } else {
                    Object parentId = rs.getObject(table.parentColumn);
                    DynamicObject[] parent = parents.get(parentId);
                    if (parent == null && table.entries.length == 1) {
                        parent = new DynamicObject[]{newHeader(table.entity, parentId), null};
                        parent[1] = parent[0];
                        headers.put(parentId, parent[0]);
                        parents.put(parentId, parent);
                    }
                    // A row of an entry two or more levels deep whose parent row is not in the
                    // store is dropped here. A database table would keep such a row.
                    if (parent == null) {
                        continue;
                    }
                    header = parent[0];
                    DynamicObjectCollection rows = parent[1].getDynamicObjectCollection(table.entries[table.entries.length - 1]);
                    target = rows.stream().filter(r -> id.equals(r.getPkValue())).findFirst().orElse(null);
                    if (target == null) {
                        target = rows.addNew();
                        target.set("id", id);
                    }
                }
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnName(i).toLowerCase(Locale.ENGLISH);
                    if (!column.equals(table.idColumn) && !column.equals(table.parentColumn)) {
                        target.set(field(column), fromColumn(target.get(field(column)), rs.getObject(i)));
                    }
                }
                changed.put(header.getPkValue(), header);
            }
        }
        ORM orm = ORM.create();
        for (DynamicObject header : changed.values()) {
            orm.save(header);
        }
    }

    /** A column value as a field value; an id written into a reference field stays a reference. */
    private static Object fromColumn(Object old, Object value) {
        if (value instanceof Timestamp) {
            return new java.util.Date(((Timestamp) value).getTime());
        }
        if (old instanceof DynamicObject && value != null) {
            DynamicObject ref = (DynamicObject) old;
            return value.equals(ref.getPkValue()) ? ref
                    : BusinessDataServiceHelper.loadSingleFromCache(value, ref.getDataEntityType().getName());
        }
        return value;
    }

    private static DynamicObject newHeader(String entity, Object id) {
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject(entity);
        header.set("id", id);
        return header;
    }
}
