/* Stand-in for the native YK text compression library's stream; not part of the product. */
package net.rim.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a mixed stream of segments, each [1 byte kind][4-byte big-endian length][payload]: kind 0
 * holds bytes compressed on their own with Deflate (zlib format), kind 1 raw passthrough bytes.
 * The bytes of the current mode are buffered and go out as one segment when the mode changes, on
 * flush and on close. A compressed run shorter than the minimum symbol length goes out raw.
 */
public class YKOutputStream extends OutputStream {
    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean passthrough;
    private int minimumLength;
    private long inputCount;
    private long outputCount;
    private long encodedCount;
    private long passthroughCount;

    /**
     * Creates a codec writing its segments to out.
     */
    public YKOutputStream(final OutputStream out) {
        this.out = out;
    }

    /**
     * Selects the format version; only version 1 exists.
     *
     * @return whether the version is accepted
     */
    public boolean setCodecVersion(final int version) {
        return version == 1;
    }

    /**
     * Applies an encoder option; option 0 sets the minimum symbol length, others are ignored.
     */
    public void setEncodeOption(final YKEncodeOption option) {
        if (option.option == 0) {
            minimumLength = option.value;
        }
    }

    /**
     * Switches between compressed and passthrough mode, ending the pending segment on a change.
     */
    public void setPassthroughMode(final boolean passthrough) throws IOException {
        if (passthrough != this.passthrough) {
            writeSegment();
            this.passthrough = passthrough;
        }
    }

    /**
     * Returns whether bytes are currently passed through uncompressed.
     */
    public boolean getPassthroughMode() {
        return passthrough;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        pending.write(b, off, len);
        inputCount += len;
    }

    @Override
    public void write(final int b) {
        pending.write(b);
        inputCount++;
    }

    /**
     * Writes the pending segment and flushes the underlying stream.
     */
    @Override
    public void flush() throws IOException {
        writeSegment();
        out.flush();
    }

    /**
     * Returns the byte counts so far.
     */
    public YKStatistics getStatistics() {
        return new YKStatistics(inputCount, outputCount, encodedCount, passthroughCount);
    }

    /**
     * Writes the pending segment, flushes, and closes the underlying stream when asked to.
     */
    public void close(final boolean closeUnderlying) throws IOException {
        flush();
        if (closeUnderlying) {
            out.close();
        }
    }

    private void writeSegment() throws IOException {
        if (pending.size() == 0) {
            return;
        }
        byte[] payload = pending.toByteArray();
        pending.reset();
        final boolean raw = passthrough || payload.length < minimumLength;
        if (raw) {
            passthroughCount += payload.length;
        } else {
            final ByteArrayOutputStream packed = new ByteArrayOutputStream();
            final DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
            deflater.write(payload);
            deflater.close();
            payload = packed.toByteArray();
            encodedCount += payload.length;
        }
        final int n = payload.length;
        out.write(new byte[] {(byte) (raw ? 1 : 0), (byte) (n >>> 24), (byte) (n >>> 16),
            (byte) (n >>> 8), (byte) n});
        out.write(payload);
        outputCount += 5 + n;
    }
}
