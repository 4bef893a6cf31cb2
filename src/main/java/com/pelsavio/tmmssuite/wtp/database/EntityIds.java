package com.pelsavio.tmmssuite.wtp.database;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Text row ids for the WTP tables: increasing numbers, so that rows can also be deleted by a
 * numeric id.
 */
final class EntityIds {
    private static final AtomicLong last = new AtomicLong(0);

    private EntityIds() {
    }

    static String next() {
        long now = System.currentTimeMillis() * 1000;
        while (true) {
            long prev = last.get();
            long id = Math.max(now, prev + 1);
            if (last.compareAndSet(prev, id)) {
                return String.valueOf(id);
            }
        }
    }
}
