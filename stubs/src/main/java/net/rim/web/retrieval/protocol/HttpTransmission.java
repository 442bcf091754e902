/* Stand-in for the gateway host's HTTP message classes; not part of the product. */
package net.rim.web.retrieval.protocol;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Headers and content of an HTTP request or response. Header names match without regard to case.
 */
public abstract class HttpTransmission {
    private final Vector headers = new Vector();
    private byte[] content;

    public HttpHeader getHeader(final String name) {
        for (int i = 0; i < this.headers.size(); i++) {
            final HttpHeader header = (HttpHeader) this.headers.elementAt(i);
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    public Enumeration getHeaders() {
        return this.headers.elements();
    }

    /**
     * Adds a header; a value for a header already present is added to it.
     */
    public void putHeader(final HttpHeader header) {
        final HttpHeader existing = getHeader(header.getName());
        if (existing != null) {
            existing.addValue(header.getValue());
        } else {
            this.headers.addElement(header);
        }
    }

    public void removeHeader(final String name) {
        this.headers.removeElement(getHeader(name));
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setContent(final byte[] content) {
        this.content = content;
    }
}
