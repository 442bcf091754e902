/* Stand-in for the gateway host's statistics counters; not part of the product. */
package net.rim.shared;

import java.util.Hashtable;

import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;

/**
 * Adds named values to running totals and logs each one.
 */
public final class StatisticsLogger {
    private static final Hashtable totals = new Hashtable();

    private StatisticsLogger() {
    }

    public static synchronized void logValue(final String name, final long value) {
        final Long total = (Long) totals.get(name);
        final long sum = (total == null ? 0 : total.longValue()) + value;
        totals.put(name, Long.valueOf(sum));
        TranscoderLogger.log(4, "statistics", name + " += " + value + " (total " + sum + ")");
    }
}
