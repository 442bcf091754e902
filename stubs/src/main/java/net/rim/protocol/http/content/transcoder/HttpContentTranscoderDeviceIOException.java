/* Stand-in for the gateway host's transcoder plug-in API; not part of the product. */
package net.rim.protocol.http.content.transcoder;

/**
 * Writing to the device failed while transcoding.
 */
public class HttpContentTranscoderDeviceIOException extends HttpContentTranscoderException {
    public HttpContentTranscoderDeviceIOException(final Throwable cause) {
        super(cause);
    }
}
