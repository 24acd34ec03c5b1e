/*
 * Stand-in for the platform's array helpers: concatenation keeping the first array's runtime
 * component type.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
