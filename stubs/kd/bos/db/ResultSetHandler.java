/*
 * Stand-in for the platform's query callback: turns a JDBC result set into the caller's value.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
