/*
 * A set of non-negative ints (row positions) over java.util.BitSet; iterates over the set bits in
 * ascending order.
 */
package kd.mmc.mrp.utils.bitset;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Holds non-negative row positions as bits of one java.util.BitSet: set marks a position, remove
 * unmarks it, and iteration returns the marked positions in ascending order as Integers.
 */
public class IntBitSet implements Iterable<Integer>, Serializable {

    private static final long serialVersionUID = 1L;

    private final BitSet bits = new BitSet();

    public void set(int i) {
        bits.set(i);
    }

    public void remove(int i) {
        bits.clear(i);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            // The iterator reads the live set lazily, looking for the next bit after the last one
            // returned; nextSetBit gives -1 when none is left, which ends the iteration.
            private int next = bits.nextSetBit(0);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public Integer next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                int current = next;
                next = bits.nextSetBit(current + 1);
                return current;
            }
        };
    }
}
