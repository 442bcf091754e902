/* Stand-in for the gateway host's transcoder logging constants; not part of the product. */
package net.rim.protocol.http.content.transcoder.logging;

/**
 * Log levels of the host: lower is more severe.
 */
public class TranscoderLogConstants {
    public static final int INFO = 3;
    public static final int DEBUG = 4;
}
