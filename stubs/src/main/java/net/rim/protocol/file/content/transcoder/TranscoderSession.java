/* Stand-in for the gateway host's file transcoder API; not part of the product. */
package net.rim.protocol.file.content.transcoder;

import java.util.Hashtable;

/**
 * A document to transcode, with its content type and the device's headers (filled by the host with
 * setHeader). Header names match without regard to case.
 */
public class TranscoderSession {
    private final String contentType;
    private final byte[] content;
    private final Hashtable<String, String> headers = new Hashtable<>();

    public TranscoderSession(final String contentType, final byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return this.contentType;
    }

    public byte[] getContent() {
        return this.content;
    }

    public String getHeaderValue(final String name) {
        return this.headers.get(name.toLowerCase());
    }

    public void setHeader(final String name, final String value) {
        this.headers.put(name.toLowerCase(), value);
    }
}
