/* Stand-in for the YK text compression library's statistics; not part of the product. */
package net.rim.compress;

/**
 * Byte counts of a YKOutputStream. The symbol figures of the grammar codec have no counterpart in
 * the Deflate form and read 0.
 */
public class YKStatistics {
    private final long inputByteCount;
    private final long outputByteCount;
    private final long encodedByteCount;
    private final long passthroughByteCount;

    YKStatistics(final long input, final long output, final long encoded,
        final long passthrough) {
        inputByteCount = input;
        outputByteCount = output;
        encodedByteCount = encoded;
        passthroughByteCount = passthrough;
    }

    /** Bytes written to the codec. */
    public long getInputByteCount() {
        return inputByteCount;
    }

    /** Bytes written to the underlying stream, segment headers included. */
    public long getOutputByteCount() {
        return outputByteCount;
    }

    /** Bytes of compressed payload written. */
    public long getYKEncodedByteCount() {
        return encodedByteCount;
    }

    /** Raw bytes passed through. */
    public long getPassthroughByteCount() {
        return passthroughByteCount;
    }

    /** Always 0 in the Deflate form. */
    public int getStartSymbolLength() {
        return 0;
    }

    /** Always 0 in the Deflate form. */
    public int getStartSymbolNullCount() {
        return 0;
    }

    /** Always 0 in the Deflate form. */
    public int getSymbolCount() {
        return 0;
    }

    /** Always 0 in the Deflate form. */
    public int getShortestSymbolLength() {
        return 0;
    }

    /** Always 0 in the Deflate form. */
    public int getLongestSymbolLength() {
        return 0;
    }

    /** Always 0 in the Deflate form. */
    public int getMeanSymbolLength() {
        return 0;
    }

    /**
     * Releases the statistics; this Java form holds no native memory, so nothing is left to free.
     */
    public void dispose() {
    }
}
