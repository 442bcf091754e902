/* Stand-in for the gateway host's proxy log; not part of the product. */
package net.rim.ippp.proxy.core.protocol.service.common.util.logging;

import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;

/**
 * The proxy's log, written through the same stderr logger.
 */
public final class ProxyLog {
    private ProxyLog() {
    }

    public static void log(final int level, final String name, final String message) {
        TranscoderLogger.log(level, name, message);
    }
}
