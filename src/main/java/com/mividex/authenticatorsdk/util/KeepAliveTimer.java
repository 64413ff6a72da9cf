package com.mividex.authenticatorsdk.util;

/**
 * Bounds how long a USB read keeps accepting keep-alive packets while the key waits, for example
 * for a touch, before the read gives up.
 */
public final class KeepAliveTimer {
    /**
     * Used when start is given no limit: CTAP's 30 seconds for the user to touch the key.
     */
    private static final long DEFAULT_LIMIT_MILLIS = 30000L;

    public static final class Session {
        private final long startedAt = System.currentTimeMillis();
        private final long limitMillis;
        private boolean released;

        private Session(long limitMillis) {
            this.limitMillis = limitMillis;
        }
    }

    /**
     * @param limitMillis how long polling is allowed, 0 or less for the default
     */
    public static Session start(long limitMillis) {
        return new Session(limitMillis > 0 ? limitMillis : DEFAULT_LIMIT_MILLIS);
    }

    /**
     * Milliseconds since the session started.
     */
    public static long getDelay(Session session) {
        return System.currentTimeMillis() - session.startedAt;
    }

    public static boolean allowPolling(Session session) {
        return !session.released && getDelay(session) < session.limitMillis;
    }

    public static void release(Session session) {
        session.released = true;
    }
}
