package net.rim.ippp.cache.html;

import java.io.IOException;
import java.io.OutputStream;

import net.rim.device.api.util.server.DataBuffer;

/**
 * An {@link java.io.OutputStream} implementation of an LZSS compression.
 * max offset into file wnd - 12 bits max match-length l - 4 bits
 * 
 * <p>
 * Code: bit flag 0:1 (<8 bit letter> | <offset, length>) bit flag 1:1
 * </p>
 */
public class LzssOutputStream extends OutputStream {
    private static final int BYTE_BITS = 8; // bits in a byte
    private static final int OFFSET_BITS = 12; // 4K = 2**12, window
    private static final int LENGTH_BITS = 4; // 16 = 2**4, -1 = 1111
    private static final int WINDOW_SIZE = 1 << OFFSET_BITS; // in bytes
    private static final int MATCH_LIMIT = (1 << LENGTH_BITS);
    private static final int WINDOW_LIMIT = WINDOW_SIZE - MATCH_LIMIT;
    private static final int MIN_MATCH_LENGTH = 1;

    private boolean closed;
    private byte[] window;
    private int windowFill;
    private int windowPos;
    private int matchLength;
    private int matchPos;
    private int bitBuffer;
    private int bitCount;
    private DataBuffer sink;

    /**
     * Instantiate a writer to a bit stream and a byte buffer window.
     * 
     * @param sink the byte stream to which to write
     */
    public LzssOutputStream(final DataBuffer sink) {
        this.sink = sink;
        window = new byte[WINDOW_SIZE];
    }

    /**
     * Write a bytes to the stream.
     * 
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        compressBlock(b, off, off + len);
    }

    /**
     * Writes a single byte to the stream.
     * 
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int b) throws IOException {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) b; // conversion error means truncation
        compressBlock(bytes, 0, bytes.length);
    }

    /**
     * <p>
     * Flushes this stream and marks it as closed.
     * </p>
     * 
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        if (closed) throw new IOException("LZSSOutputStream allready closed");
        // flush is the inherited OutputStream no-op, since all output already reaches the sink
        // during write.
        flush();
        closed = true;
    }

    /**
     * Window and match state persist across calls, so a match may point into earlier strings, and
     * a reader must decode them in the same order. Each call pads the last partial byte with zero
     * bits, so leftover bits 101 go out as 10100000.
     */
    private void compressBlock(final byte[] in, int offset, int end) {
        for (; offset < end; offset = appendToWindow(in, offset, end)) {
            findLongestMatch(in, offset, end);
            emitToken(in, offset, end);
        }
        if (bitCount > 0) {
            sink.write(bitBuffer << (BYTE_BITS - bitCount));
            bitCount = 0;
            bitBuffer = 0;
        }
    }

    private void findLongestMatch(final byte[] in, final int offset,
        final int end) {
        int len = 0;
        matchLength = 0;
        matchPos = 0;
        // for all positions
        for (int step = 1; step <= windowFill; step++) {
            // check first byte
            if (window[(windowPos - step + window.length) % window.length] == in[offset]) {
                // walk while match
                for (len = 1; (len + offset) < end
                    && window[(windowPos - step + window.length + len)
                        % window.length] == in[len + offset]; len++) {
                    // Caps a match at 15 bytes, the largest value LENGTH_BITS can hold.
                    if (len > MATCH_LIMIT - 1 - 1) break; // -1 min, -1 zero based
                }
                if (matchLength < len) {
                    matchLength = len;
                    // matchPos is an absolute window index, not a distance back from windowPos.
                    matchPos = (windowPos - step + window.length) % window.length;
                }
            }
        }
    }

    private int appendToWindow(final byte[] in, int offset, final int end) {
        int i;
        if (matchLength <= MIN_MATCH_LENGTH) { // append one byte
            i = 1;
        } else { // append <matchlength> bytes
            i = matchLength;
        }
        for (int n = 0; n < i; n++) { // append bytes
            window[windowPos] = in[offset++];
            windowPos++;
            windowPos %= window.length;
            // windowFill tops out at WINDOW_SIZE - 1, so the search looks back at most 4095 bytes.
            if (windowPos > windowFill) windowFill++;
        }
        return offset;
    }

    private void writeBits(int value, int nbits) {
        bitBuffer = bitBuffer << nbits;
        bitBuffer |= value;
        bitCount += nbits;
        // write out full bytes
        while (bitCount > BYTE_BITS) {
            // Exactly 8 pending bits stay buffered until more bits arrive or compressBlock pads
            // them. The high bits of bitBuffer are never cleared, so only the low 8 bits of each
            // written value carry data.
            sink.write(bitBuffer >>> (bitCount - BYTE_BITS));
            bitCount -= BYTE_BITS;
        }
    }

    private void emitToken(final byte[] in, final int offset, final int end) {
        // A one-byte match goes out as a literal, 9 bits instead of 17 for a reference. A two-byte
        // match at 17 bits still beats two literals at 18.
        if (matchLength <= MIN_MATCH_LENGTH) { // append one byte
            writeBits(0, 1);
            writeBits(in[offset] & 0xFF, BYTE_BITS);
        } else { // append previous block occurence
            writeBits(1, 1);
            writeBits(matchPos, OFFSET_BITS);
            writeBits(matchLength, LENGTH_BITS);
        }
    }
}
