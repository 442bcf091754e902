package net.rim.ippp.cache.html;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on and keeps a copy of them for the verbose log.
 */
public class LoggingOutputStream extends FilterOutputStream {
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();

    public LoggingOutputStream(final OutputStream out) {
        super(out);
    }

    public void write(final int b) throws IOException {
        this.out.write(b);
        this.logged.write(b);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException {
        this.out.write(b, off, len);
        this.logged.write(b, off, len);
    }

    /**
     * @return the bytes written so far
     */
    public byte[] getLoggedBytes() {
        return this.logged.toByteArray();
    }
}
