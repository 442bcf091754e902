/* Stand-in for the gateway host's transcoder plug-in API; not part of the product. */
package net.rim.protocol.http.content.transcoder;

/**
 * A transcoder failed.
 */
public class HttpContentTranscoderException extends Exception {
    public HttpContentTranscoderException(final String message) {
        super(message);
    }

    public HttpContentTranscoderException(final Throwable cause) {
        super(cause);
    }
}
