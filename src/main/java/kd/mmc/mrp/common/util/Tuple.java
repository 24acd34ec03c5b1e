/*
 * A plain pair of two values with public fields.
 */
package kd.mmc.mrp.common.util;

public class Tuple<A, B> {

    public A item1;

    public B item2;

    private Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
