/*
 * Wraps the stream to the device so that each write or flush failure is rethrown as a
 * StreamingAbortException holding the original IOException as its cause, distinct from other I/O
 * errors.
 */
package net.rim.ippp.cache.html;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the streamed page on to the device; a failure to write to the device becomes a
 * {@link StreamingAbortException}.
 */
public class ResponseOutputStream extends FilterOutputStream {
    public ResponseOutputStream(final OutputStream out) {
        super(out);
    }

    public void write(final int b) throws IOException {
        try {
            this.out.write(b);
        } catch (final IOException e) {
            throw new StreamingAbortException(e);
        }
    }

    /**
     * Overridden so the whole range reaches out in one call instead of FilterOutputStream's
     * byte-at-a-time default.
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        try {
            this.out.write(b, off, len);
        } catch (final IOException e) {
            throw new StreamingAbortException(e);
        }
    }

    /**
     * Without this override, a flush failure would pass through unwrapped.
     */
    public void flush() throws IOException {
        try {
            this.out.flush();
        } catch (final IOException e) {
            throw new StreamingAbortException(e);
        }
    }
}
