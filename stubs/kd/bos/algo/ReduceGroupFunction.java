/*
 * Stand-in for the platform DataSet engine's group reducer: callers override it anonymously; the
 * engine hands reduce() the rows of one group and takes the returned arrays as output rows laid
 * out by getResultRowMeta().
 */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunction {

    public abstract RowMeta getResultRowMeta();

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);
}
