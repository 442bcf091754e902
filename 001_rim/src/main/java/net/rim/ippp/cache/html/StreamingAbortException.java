package net.rim.ippp.cache.html;

import java.io.IOException;

/**
 * The device went away while a page was streamed to it.
 */
public class StreamingAbortException extends IOException {
    public StreamingAbortException(final IOException cause) {
        super(cause);
    }
}
