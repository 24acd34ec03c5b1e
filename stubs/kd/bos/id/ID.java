/*
 * Stand-in for the platform's id service: hands out unique long ids from one process-wide
 * sequence, seeded from the clock so that ids of separate runs do not meet.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
