package com.mivorio.dev898491.app1027826;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, a new one at each call so that no two pending intents are merged. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
