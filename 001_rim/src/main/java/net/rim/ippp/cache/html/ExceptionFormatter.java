package net.rim.ippp.cache.html;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats an exception for the log.
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    /**
     * @return the stack trace of the exception as a String
     */
    public static String format(final Exception e) {
        final StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
