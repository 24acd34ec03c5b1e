/*
 * Stand-in for the platform's pair type of the DataSet engine's utilities: two public values,
 * t1 and t2, set by the constructor.
 */
package kd.bos.algo.util;

public class Tuple2<A, B> {

    public A t1;
    public B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
