/*
 * Creates the int bit sets used to mark table rows.
 */
package kd.mmc.mrp.utils.bitset;

public final class BitSetFactory {

    private BitSetFactory() {
    }

    public static IntBitSet createIntBitSet() {
        return new IntBitSet();
    }
}
