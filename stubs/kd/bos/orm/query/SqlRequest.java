/*
 * Stand-in for the platform's generated SQL statement of a query (used for logging only).
 */
package kd.bos.orm.query;

public class SqlRequest {

    private final String sql;
    private final Object dbRoute;
    private final String parentFK;

    public SqlRequest(String sql, Object dbRoute, String parentFK) {
        this.sql = sql;
        this.dbRoute = dbRoute;
        this.parentFK = parentFK;
    }

    public String getSql() {
        return sql;
    }

    public Object getDbRoute() {
        return dbRoute;
    }

    public String getParentFK() {
        return parentFK;
    }
}
