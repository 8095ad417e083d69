// Stand-in for the Kingdee Cosmic platform: unique long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(900000000000000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    /** Notes an id already in use (a stored pk, a seeded value), so that no new id repeats it. */
    public static void seen(Object id) {
        long value = id instanceof Number ? ((Number) id).longValue()
                : id instanceof String && ((String) id).matches("\\d{1,18}") ? Long.parseLong((String) id) : 0L;
        NEXT.accumulateAndGet(value, Math::max);
    }
}
