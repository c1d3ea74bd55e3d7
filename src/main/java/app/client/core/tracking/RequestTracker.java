package app.client.core.tracking;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the reports sent during one navigator session; the navigator screen resets it when a
 * session starts.
 */
public class RequestTracker {
    /**
     * Static and atomic: one count per process that may be updated from several threads.
     */
    public static AtomicInteger requestCounter = new AtomicInteger(0);
}
