/* Stand-in for the gateway host's file transcoder API; not part of the product. */
package net.rim.protocol.file.content.transcoder;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a file transcoder sends its result: headers for the device, the content written to the
 * device's stream, or the error that stopped it.
 */
public class TranscoderOutput {
    private final OutputStream deviceOutputStream;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Throwable error;

    public TranscoderOutput(final OutputStream deviceOutputStream) {
        this.deviceOutputStream = deviceOutputStream;
    }

    public OutputStream getOutputStream() {
        return this.deviceOutputStream;
    }

    public void setHeader(final String name, final String value) {
        this.headers.put(name, value);
    }

    /**
     * @return the headers set so far, in the order set
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public void setError(final Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return this.error;
    }
}
