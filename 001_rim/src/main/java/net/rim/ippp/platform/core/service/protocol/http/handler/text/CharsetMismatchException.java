package net.rim.ippp.platform.core.service.protocol.http.handler.text;

import java.io.IOException;

/**
 * Thrown when a page declares a charset other than the one it is being read in.
 */
public class CharsetMismatchException extends IOException {

    private final String charset;

    public CharsetMismatchException(final String charset) {
        super("Page declares charset " + charset);
        this.charset = charset;
    }

    /**
     * Returns the charset the page declares.
     */
    public String getCharset() {
        return this.charset;
    }
}
