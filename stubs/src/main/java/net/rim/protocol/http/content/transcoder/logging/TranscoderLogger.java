/* Stand-in for the gateway host's transcoder logger; not part of the product. */
package net.rim.protocol.http.content.transcoder.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.utility.logging.attribute.PaneLogAttribute;

/**
 * Writes log entries to standard error. Entries above the level in the system property
 * "transcoder.log.level" (default 4) are left out.
 */
public class TranscoderLogger {
    protected TranscoderLogger() {
    }

    public static void log(final int level, final String name, final String message) {
        if (level <= RimPublicProperties.getInstance().getIntProperty("transcoder.log.level", TranscoderLogConstants.DEBUG)) {
            System.err.println("[" + level + "] " + name + ": " + message);
        }
    }

    public static void log(final String name, final String message) {
        log(TranscoderLogConstants.INFO, name, message);
    }

    public static void log(final String name, final PaneLogAttribute pane) {
        log(TranscoderLogConstants.INFO, name, String.valueOf(pane));
    }

    public static void logStackTraceOfThrowable(final int level, final String name, final Throwable t) {
        final StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(level, name, trace.toString());
    }
}
