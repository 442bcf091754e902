/* Stand-in for the gateway host's HTTP message classes; not part of the product. */
package net.rim.web.retrieval.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * An HTTP response from the server, with the stream to the device that a transcoder may write the
 * response to itself.
 */
public class HttpResponse extends HttpTransmission {
    private final int statusCode;
    private final OutputStream deviceOutputStream;
    private boolean contentSent;

    /**
     * @param statusCode the server's status code
     * @param deviceOutputStream the stream to the device, or null when the host sends the response
     */
    public HttpResponse(final int statusCode, final OutputStream deviceOutputStream) {
        this.statusCode = statusCode;
        this.deviceOutputStream = deviceOutputStream;
    }

    public OutputStream getDeviceOutputStream() {
        return this.deviceOutputStream;
    }

    /**
     * Writes the status line and the headers to the device.
     */
    public void sendHeaders() throws IOException {
        final StringBuilder head = new StringBuilder("HTTP/1.1 " + this.statusCode + " \r\n");
        for (final Enumeration e = getHeaders(); e.hasMoreElements();) {
            final HttpHeader header = (HttpHeader) e.nextElement();
            head.append(header.getName()).append(": ").append(header.getCombinedValues()).append("\r\n");
        }
        this.deviceOutputStream.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
    }

    public void setContentSent(final boolean contentSent) {
        this.contentSent = contentSent;
    }

    /**
     * @return whether a transcoder already sent the content to the device
     */
    public boolean isContentSent() {
        return this.contentSent;
    }
}
