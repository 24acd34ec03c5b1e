/*
 * Stand-in for the platform's database route: the name of a logical database. Here every route
 * reaches the one embedded database of the stand-in DB.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
