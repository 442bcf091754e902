package net.rim.ippp.cache.html;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.compress.YKOutputStream;
import net.rim.device.api.util.server.DataBuffer;
import net.rim.ippp.app.proxy.protocol.http.content.transcoder.util.CharsetCodes;
import net.rim.protocol.http.content.transcoder.utility.ImageResult;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;

/**
 * Writes binary markup records into a buffer and flushes them to an output
 * stream.
 * 
 * <p>
 * Records can be inserted at earlier offsets of the buffer. The offsets of the
 * data of inserted records are kept so that a YKOutputStream can pass those
 * blocks through instead of compressing them.
 * </p>
 * 
 * <p>
 * Everything that remains in the buffer is written to the output stream given
 * with setOutputStream when finish is called.
 * </p>
 */

final public class MarkupBinaryWriter extends DataBuffer {
    // Cleared for gateway versions 16.2 or later.
    private boolean includeContentTypes = true;

    /**
     * May stay null; finish then returns without writing or setting finished.
     */
    private OutputStream outputStream;
    /**
     * Once set, appendImage flushes every appended image straight to the stream.
     */
    private boolean finished;

    /**
     * Whether inline data may be compressed. This variable is set to false
     * whenever the output stream is a YKOutputStream.
     */
    private boolean compressInlineData;

    private static final String COMPRESS_INLINE =
        "application.handler.html.compression.CompressInlineData";

    /**
     * Whether text strings should be compressed. This variable is set to false
     * whenever the output stream is a YKOutputStream.
     */
    private boolean compressStrings;

    private static final String COMPRESS_STRINGS =
        "application.handler.html.compression.CompressStrings";

    /**
     * Data compressor for strings.
     */
    private OutputStream stringCompressor;

    /**
     * List of tuples that indicates what blocks are "passthrough" and which
     * aren't. A tuple means from the starting offset (inclusive) to the ending
     * offset (not inclusive).
     */

    private int[] passthroughOffsets;
    private static int instanceCounter;
    private int instanceId;
    private int debugRecordCount;

    /**
     * Incremented once per bit-plane image and written as its run id, so the first run id is 1.
     */
    private int bitPlaneCounter;
    private boolean bitPlanesEnabled;

    private static boolean debugDump = false;

    static {
        // Read once when the class loads; "true" in any letter case enables the dumps.
        if (System.getProperty(
            "net.rim.protocol.http.content.transcoder.vnd.rim.html.MarkupBinaryWriter.DEBUG_YK",
            "false").compareToIgnoreCase("true") == 0) {
            debugDump = true;
        }
    }

    /**
     * Indexed by plane number, which starts at 1, so slot 0 stays unused. An image with more than
     * four planes would throw ArrayIndexOutOfBoundsException in writeBitPlane.
     */
    private DataBuffer[] bitPlaneBuffers = new DataBuffer[5];

    /**
     * Default constructor.
     */
    public MarkupBinaryWriter() {
        this(null, null);
    }

    public MarkupBinaryWriter(final Hashtable headers) {
        this(headers, null);
    }

    public MarkupBinaryWriter(final Hashtable headers,
        final OutputStream outputStream) {
        if (headers != null) {
            final String version = (String) headers.get("x-rim-gw-properties");
            if (version != null) {
                // The header value must be "major.minor" with integer parts. "16.10" gives minor
                // 10 and passes all three checks below, while "16.5" leaves bit planes off. With
                // no dot, substring throws StringIndexOutOfBoundsException; non-digits throw
                // NumberFormatException.
                final int dot = version.indexOf('.');
                final int major = Integer.parseInt(version.substring(0, dot));
                final int minor = Integer.parseInt(version.substring(dot + 1));
                if (major > 16 || (major == 16 && minor >= 2)) {
                    includeContentTypes = false;
                }
                if (major > 16 || (major == 16 && minor >= 5)) {
                    final RimPublicProperties props =
                        RimPublicProperties.getInstance();
                    compressInlineData =
                        props.getBooleanProperty(COMPRESS_INLINE, true);
                    compressStrings =
                        props.getBooleanProperty(COMPRESS_STRINGS, false);
                    // The compressor writes into this writer itself, so compressed strings land
                    // inline in the record stream. It exists only for 16.5 or later, the only case
                    // in which compressStrings can become true.
                    stringCompressor = new LzssOutputStream(this);
                }
                if (major > 16 || (major == 16 && minor >= 10)) {
                    bitPlanesEnabled = true;
                }
            }
        }
        this.outputStream = outputStream;

        // instanceCounter is static, so the class lock keeps ids distinct across threads. Ids only
        // name debug dump files.
        synchronized (MarkupBinaryWriter.class) {
            instanceId = instanceCounter;
            instanceCounter++;
        }

        // Checked after the property reads, so a YKOutputStream always turns both off. Only the
        // stream passed here is checked; one given later through setOutputStream leaves both flags
        // as they are.
        if (outputStream instanceof YKOutputStream) {
            compressInlineData = false;
            compressStrings = false;
        }
    }

    /**
     * Layout: byte 1, charset id, then the length-prefixed string bytes, LZSS-compressed when
     * compressStrings is set, with the uncompressed length first. When resources is set, the
     * octets follow as a length-prefixed array or a single 0. Returns baseOffset unchanged.
     */
    public int writeChars(final char[] chars, String encoding,
        final byte[] octets, final boolean resources, int baseOffset) {
        byte[] encodedChars = null;
        writeByte(1);
        if (!encoding.equals("ISO8859_1")) {
            try {
                encodedChars = new String(chars).getBytes(encoding);
            } catch (final UnsupportedEncodingException e) {
                encodedChars = null;
                // The fallback writes each char's low byte, and the charset id written next is the
                // one for ISO8859_1.
                encoding = "ISO8859_1";
            }
        }
        writeCompressedInt(CharsetCodes.charsetId(encoding));

        if (encodedChars != null) {
            if (compressStrings) {
                try {
                    writeCompressedInt(encodedChars.length);
                    stringCompressor.write(encodedChars);
                    stringCompressor.flush();
                } catch (final IOException e) {
                    // unreachable
                }
            } else {
                writeByteArray(encodedChars);
            }
        } else {
            // This branch writes one byte per char, so the char count is also the byte count.
            writeCompressedInt(chars.length);

            if (compressStrings) {
                final byte[] x = new byte[chars.length];
                for (int i = 0; i < chars.length; i++) {
                    // The cast keeps only the low 8 bits, so chars above 0xFF lose their high
                    // bits, as in the uncompressed branch.
                    x[i] = (byte) chars[i];
                }
                try {
                    // An empty string skips the write but still reaches the flush below.
                    if (x.length > 0) {
                        stringCompressor.write(x);
                    }
                } catch (final IOException e) {
                    // won't happen
                }
            } else {
                final int len = chars.length;
                for (int i = 0; i < len; i++) {
                    writeByte(chars[i] & 0xFF);
                }
            }

            if (compressStrings) {
                try {
                    stringCompressor.flush();
                } catch (final IOException e) {
                    // won't happen
                }
            }
        }

        if (resources) {
            if (octets != null) {
                writeByteArray(octets);
            } else {
                writeCompressedInt(0);
            }
        }

        return baseOffset;
    }

    /**
     * Same layout as writeChars. On an unsupported encoding the bytes come from the platform
     * default charset, and the id stays the one CharsetCodes gives for null.
     */
    public int writeStringWithEncoding(final String s, final String encoding,
        final byte[] octets, final boolean resources, int baseOffset) {

        int encodingId = CharsetCodes.charsetId(null);
        byte[] bytes = null;

        writeByte(1);

        try {
            if (encoding.equals("ISO8859_1")) {
                bytes = s.getBytes("ISO8859_1");
            } else {
                bytes = s.getBytes(encoding);
            }
            encodingId = CharsetCodes.charsetId(encoding);
        } catch (final UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }

        writeCompressedInt(encodingId);
        // LzssOutputStream pads its last partial byte at the end of every write, so each string
        // ends on a byte boundary without a flush.
        if (compressStrings) {
            try {
                // The length written is the uncompressed byte count; the compressed bytes carry no
                // prefix of their own.
                writeCompressedInt(bytes.length);
                stringCompressor.write(bytes);
            } catch (final IOException e) {
                // unreachable
            }
        } else {
            writeByteArray(bytes);
        }

        if (resources) {
            if (octets != null) {
                writeByteArray(octets);
            } else {
                writeCompressedInt(0);
            }
        }

        return baseOffset;
    }

    /**
     * Record the current position and reserve space to have the total length
     * patched in later.
     * 
     * @return the current position for later patching
     * @see #patchCompressedInt(int, int)
     */
    public int reservePatchSlot() {
        ensureCapacity(6); // 5 + pad
        skipBytes(5); // maximum expected size
        // The returned position is just past the five reserved bytes, and patchCompressedInt steps
        // back five from it.
        return getPosition();
    }

    /**
     * Patch the actual integer value into the space reserved earlier.
     * 
     * @param offset the position returned by {@link #reservePatchSlot()}
     * @param value the value to patch in
     * @see #reservePatchSlot()
     */
    public void patchCompressedInt(final int offset, final int value) {
        // Always writes exactly five bytes, so the value fills the slot reserved by
        // reservePatchSlot and nothing after it moves. The bytes are four 7-bit groups from bit 28
        // down with the high bit set, then the low 7 bits with it clear. For 300 they are 0x80
        // 0x80 0x80 0x82 0x2C.
        final int cur = getPosition();
        setPosition(offset - 5);
        for (int shift = 28; shift > 0; shift -= 7) {
            writeByte((byte) ((value >> shift) | 128));
        }
        writeByte((byte) (value & 127));
        setPosition(cur);
    }

    /**
     * Builds an image record body and returns {bytes, contentOffset, headersOffset}, with offsets
     * relative to the start of bytes. The body holds an optional record type, an optional url, the
     * MIME type or 0, image data, headers, status and MAC length. Bit-plane images add a run id
     * and plane count; otherwise the MAC follows. A recordType of -1 writes no type.
     */
    private Object[] buildImageBlock(final String url,
        final ImageResult imageResult, final boolean saveUrl, final Mac mac,
        final int recordType) {
        int contentOffset, headersOffset;
        final DataBuffer entry = new DataBuffer();

        if (recordType != -1) {
            entry.writeCompressedInt(recordType);
        }
        byte[] data = imageResult.getData();

        // ///////////////////////// Bit planes
        final int[] bitPlanes = imageResult.getBitPlaneOffsets();
        boolean createBitPlanes = false;
        // At least three offsets are needed for one extra plane. bitPlanes[1] ends the inline
        // part, and plane i spans bitPlanes[i] to bitPlanes[i + 1]. Offsets {x, 100, 250, 400}
        // inline 100 bytes and add two planes of 150 bytes each; bitPlanes[0] is not read here.
        if (bitPlanesEnabled) {
            createBitPlanes = bitPlanes != null && bitPlanes.length > 2;
        }
        // ///////////////////////// End Bit planes

        // Save the headers
        final DataBuffer headers = new DataBuffer();
        final HeaderGroup headerGroup = imageResult.getResponseHeaders();
        if (headerGroup != null) {
            final Header[] hdrs = headerGroup.getAllHeaders();
            if (hdrs != null) {
                for (int i = 0; i < hdrs.length; i++) {
                    final String key = hdrs[i].getName();
                    final String value = hdrs[i].getValue();
                    // Each header goes out as name then value, each length-prefixed, in the
                    // platform default charset.
                    headers.writeByteArray(key.getBytes());
                    headers.writeByteArray(value.getBytes());
                }
            }
        }
        final byte[] headerBytes = headers.toArray();
        final byte[] urlBytes = url.getBytes();

        if (saveUrl) {
            entry.writeByteArray(urlBytes);
        }
        final String mimeType = imageResult.getContentType();

        if (includeContentTypes) {
            entry.writeByteArray(mimeType.getBytes());
        } else {

            entry.writeCompressedInt(0);
        }
        // The data; with bit planes only the first plane goes inline
        int initialData;
        if (createBitPlanes) {
            initialData = bitPlanes[1];
        } else {
            initialData = data.length;

        }

        // contentOffset lies past the data's length prefix, while headersOffset below sits on the
        // headers' prefix. The range between them is therefore exactly the raw image bytes that
        // are registered as passthrough.
        contentOffset =
            entry.getPosition() + getCompressedIntSize(initialData);

        entry.writeByteArray(data, 0, initialData);
        // The headers

        headersOffset = entry.getPosition();
        entry.writeByteArray(headerBytes);
        // The status code
        entry.writeCompressedInt(imageResult.getStatusCode());
        // The length of the mac
        int macLength = 0;
        // With bit planes the inline record states a MAC length of 0, and the MAC travels
        // XOR-folded in the last plane instead.
        if (!createBitPlanes) {
            macLength = mac != null ? mac.getMacLength() : 0;
        }
        entry.writeCompressedInt(macLength);
        // ///////////////////////////////// BEGIN bit plane steps
        int runIdToWrite = 0;

        if (createBitPlanes) {
            bitPlaneCounter += 1;
            runIdToWrite = bitPlaneCounter;

            entry.writeCompressedInt(runIdToWrite);
            entry.writeCompressedInt(bitPlanes.length - 2);
        }
        // ///////////////////////////////// END bit plane steps

        byte[] macXorBytes = null;

        // The MAC covers the url bytes and then the record built so far, even when saveUrl leaves
        // the url out of the record. reset clears any state left in the shared Mac.
        if (mac != null) {
            mac.reset();
            mac.update(urlBytes);
            mac.update(entry.toArray());
            if (createBitPlanes) {
                // Kept as the starting XOR value; writeBitPlane folds each plane's MAC into this
                // same array.
                macXorBytes = mac.doFinal();
            } else {
                entry.write(mac.doFinal());
            }
        }

        if (createBitPlanes) {
            final int planes = bitPlanes.length - 2;

            // Planes must go out in order, because the last one appends the XOR only after all
            // earlier planes have folded in their MACs.
            for (int i = 1; i <= planes; i++) {
                writeBitPlane(i, runIdToWrite, i - 1, planes, data,
                    bitPlanes[i], bitPlanes[i + 1] - bitPlanes[i], macXorBytes,
                    mac);
            }
        }
        return new Object[] {entry.toArray(), new Integer(contentOffset),
            new Integer(headersOffset)};
    }

    /**
     * Same layout as an image record without bit planes. data carries the MIME type string from
     * insertResponse, and octets carries the content, which must not be null.
     */
    private Object[] buildResponseBlock(final String url, final String data,
        final byte[] octets, final HeaderGroup headerGroup,
        final boolean saveUrl, final Mac mac, final int status,
        final int recordType) {
        int contentOffset, headersOffset;
        final DataBuffer entry = new DataBuffer();

        if (recordType != -1) {
            entry.writeCompressedInt(recordType);
        }

        // Save the headers
        final DataBuffer headers = new DataBuffer();
        if (headerGroup != null) {
            final Header[] hdrs = headerGroup.getAllHeaders();
            if (hdrs != null) {
                for (int i = 0; i < hdrs.length; i++) {
                    final String key = hdrs[i].getName();
                    final String value = hdrs[i].getValue();
                    headers.writeByteArray(key.getBytes());
                    headers.writeByteArray(value.getBytes());
                }
            }
        }
        final byte[] headerBytes = headers.toArray();
        final byte[] urlBytes = url.getBytes();

        if (saveUrl) {
            entry.writeByteArray(urlBytes);
        }

        if (includeContentTypes) {
            entry.writeByteArray(data.getBytes());
        } else {
            entry.writeCompressedInt(0);
        }
        // The length of the content
        // contentOffset is the position of the content
        contentOffset =
            entry.getPosition() + getCompressedIntSize(octets.length);
        // The content
        entry.writeByteArray(octets);
        // The headers
        headersOffset = entry.getPosition();
        entry.writeByteArray(headerBytes);
        // The status code
        entry.writeCompressedInt(status);
        // The length of the mac
        entry.writeCompressedInt(mac != null ? mac.getMacLength() : 0);
        if (mac != null) {
            mac.reset();
            mac.update(urlBytes);
            mac.update(entry.toArray());
            entry.write(mac.doFinal());
        }

        return new Object[] {entry.toArray(), new Integer(contentOffset),
            new Integer(headersOffset)};
    }

    /**
     * Inserts a type 2 record at offset by moving the tail right, registers its image data as
     * passthrough and returns the record size. The caller's position moves with the shifted bytes,
     * assuming it is at or after offset.
     */
    public int insertImage(final int offset, final String url,
        final ImageResult imageResult, final Mac mac) {
        final int endPosition = getLength();
        final int originalPosition = getPosition();

        // Create the enclosed record
        final Object[] entry = buildImageBlock(url, imageResult, true, mac, -1);
        final int innerSize = ((byte[]) entry[0]).length;
        // +2 for the record marker and type, plus the size of the length prefix
        final int totalSize = innerSize + 2 + getCompressedIntSize(innerSize);
        // Make space for the record at the correct position
        ensureLength(endPosition + totalSize);
        final byte[] array = getArray();
        // System.arraycopy copies overlapping ranges as if through a temporary array, so moving
        // the tail onto itself works.
        System.arraycopy(array, offset, array, offset + totalSize, endPosition
            - offset);
        // Add the record
        setPosition(offset);
        writeByte(255);
        writeByte(2);
        writeByteArray((byte[]) entry[0]);
        // Save the offset of the data and the headers
        int recordOffset = offset + 2 + getCompressedIntSize(innerSize);
        // recordOffset is where the entry bytes start, past the marker, type and length prefix;
        // entry offsets are relative to it.
        recordPatch(recordOffset + ((Integer) entry[1]).intValue(), recordOffset
            + ((Integer) entry[2]).intValue(), getLength() - endPosition);
        setPosition(originalPosition + totalSize);

        // return the size of the inserted record
        return totalSize;
    }

    /**
     * Like insertImage, but gzips the record body when that pays off. Compressed and fromCache
     * records are not registered as passthrough; the ranges after them still move.
     */
    public int insertResponse(final int offset, final String url,
        final String mimeType, final byte[] data, final HeaderGroup headers,
        final Mac mac, final int status, final boolean fromCache) {
        final int endPosition = getLength();
        final int originalPosition = getPosition();

        // Create the enclosed record
        final Object[] entry =
            buildResponseBlock(url, mimeType, data, headers, true, mac, status,
                -1);
        final int innerSize = ((byte[]) entry[0]).length;
        // +2 for the record marker and type, plus the size of the length prefix
        int totalSize = innerSize + 2 + getCompressedIntSize(innerSize);

        // Try to compress the data
        byte[] squishedData = null;
        boolean compressed = false;
        // Gzip is kept only if it saves more than 1024 bytes. A 5000-byte body compressed to 3900
        // qualifies (3900 + 1024 < 5000), while one compressed to 4000 does not.
        if (compressInlineData) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final GZIPOutputStream gzip = new GZIPOutputStream(bos);
                gzip.write((byte[]) entry[0]);
                gzip.close();
                squishedData = bos.toByteArray();
            } catch (final IOException e) {
                squishedData = null;
            }
            // Was it successful?
            if (squishedData != null
                && squishedData.length + 1024 < ((byte[]) entry[0]).length) {
                compressed = true;
                // +2 for the record marker and type, plus the outer size
                totalSize =
                    squishedData.length + getCompressedIntSize(innerSize)
                        + getCompressedIntSize(squishedData.length)
                        + 1
                        + 2
                        + getCompressedIntSize(squishedData.length
                            + getCompressedIntSize(innerSize)
                            + getCompressedIntSize(squishedData.length) + 1);
            }
        }
        // Make space for the record at the correct position
        ensureLength(endPosition + totalSize);
        final byte[] array = getArray();
        System.arraycopy(array, offset, array, offset + totalSize, endPosition
            - offset);
        // Add the record
        setPosition(offset);
        if (compressed) {
            writeByte(255);
            writeByte(7); // record type
            // The outer size counts everything after its own prefix: the flag byte 1, the inner
            // size prefix, the gzip length prefix and the gzip bytes. totalSize above adds the
            // marker, the type and this prefix.
            writeCompressedInt(squishedData.length
                + getCompressedIntSize(innerSize)
                + getCompressedIntSize(squishedData.length) + 1); // outer size
            writeByte(1);
            writeCompressedInt(innerSize); // 'uncompressed' inner size
            writeByteArray(squishedData);
        } else {
            writeByte(255);
            writeByte(2);
            writeByteArray((byte[]) entry[0]);
            if (!fromCache) {
                final int recordOffset =
                    offset + 2 + getCompressedIntSize(innerSize);
                recordPatch(recordOffset + ((Integer) entry[1]).intValue(),
                    recordOffset + ((Integer) entry[2]).intValue(), getLength()
                        - endPosition);
            }
        }
        if (compressed || fromCache) {
            shiftPassthrough(offset, totalSize);
        }

        setPosition(originalPosition + totalSize);

        // return the size of the inserted record
        return totalSize;
    }

    /**
     * Inserts a type 5 record holding the size of the rest, then muletag, then the url bytes
     * length-prefixed. contentOffset is the size of that rest. The caller's position moves with
     * the shifted bytes, as in insertImage.
     */
    public int insertRecord(final int offset, final String url,
        final int muletag) {
        int type = 5;
        final int endPosition = getLength();
        final int originalPosition = getPosition();
        final byte[] tagBytes = url.getBytes();

        final int contentOffset =
            getCompressedIntSize(muletag) + getCompressedIntSize(tagBytes.length)
                + tagBytes.length;

        // +2 for recordtype,+.. for contentOffset
        final int totalSize = contentOffset + 2 + getCompressedIntSize(contentOffset);
        // Make space for this at the correct position
        ensureLength(endPosition + totalSize);
        final byte[] array = getArray();
        System.arraycopy(array, offset, array, offset + totalSize, endPosition
            - offset);
        // Write the mulet tag
        setPosition(offset);
        writeByte(255);
        writeByte(type);
        writeCompressedInt(contentOffset);
        writeCompressedInt(muletag);
        writeByteArray(tagBytes);
        shiftPassthrough(offset, totalSize);
        setPosition(originalPosition + totalSize);
        // return the size of the inserted record
        return totalSize;
    }

    public int insertImageRecord(final int offset, final String url,
        final int muletag, final ImageResult imageResult, final Mac mac)
        throws IOException {
        // The marker goes in at offset, while the image itself goes to the end as a type 6 record
        // with muletag as its id. Only the marker's size is returned.
        final int size = insertRecord(offset, url, muletag);
        appendImage(muletag, url, imageResult, mac);
        return size;
    }

    /**
     * Appends a type 6 record whose body starts with id and omits the url. Nothing follows it, so
     * recordPatch shifts no existing offsets.
     */
    public void appendImage(final int id, final String url,
        final ImageResult imageResult, final Mac mac) throws IOException {
        final int type = 6;
        setPosition(getLength());
        final int endPosition = getLength();
        // Create the enclosed record
        final Object[] entry = buildImageBlock(url, imageResult, false, mac, id);
        final int innerSize = ((byte[]) entry[0]).length;
        // +2 for the record marker and type, plus the size of the length prefix
        final int totalSize = 2 + innerSize + getCompressedIntSize(innerSize);
        // Make space for the data
        ensureLength(endPosition + totalSize);
        // Write the record
        writeByte(255);
        writeByte(type);

        // Save the offset of the data and the headers
        final int recordOffset =
            getPosition() + getCompressedIntSize(innerSize);
        // Write the entry
        writeByteArray((byte[]) entry[0]);
        recordPatch(recordOffset + ((Integer) entry[1]).intValue(), recordOffset
            + ((Integer) entry[2]).intValue(), getLength() - endPosition);

        // After finish, each appended image is sent at once instead of waiting for another flush.
        if (finished) {
            flushToStream();
        }

    }

    /**
     * Register a new recordPatch to keep for when writing to the output stream.
     * 
     * @param startOffset the starting offset (inclusive) of this record
     * @param endOffset the ending offset (not inclusive) of this record
     * @param recordSize the number of bytes by which offsets at or after
     *        startOffset are shifted
     */
    private void recordPatch(final int startOffset, final int endOffset,
        final int recordSize) {
        // The array holds sorted start/end pairs that flushToStream reads two at a time. Ranges
        // must not overlap, or the sort that follows would mix starts and ends of different
        // ranges. The array grows by exactly two entries per call.
        if (passthroughOffsets == null) {
            passthroughOffsets = new int[2];
        } else {
            final int[] temp = passthroughOffsets;
            passthroughOffsets = new int[temp.length + 2];
            System.arraycopy(temp, 0, passthroughOffsets, 0, temp.length);
        }

        // update the existing offsets
        for (int i = 0, n = passthroughOffsets.length - 2; i < n; i++) {
            // Offsets at or after the new start move by recordSize. A size of zero, as for appends
            // at the end, moves nothing.
            if (passthroughOffsets[i] >= startOffset) {
                passthroughOffsets[i] += recordSize;
            }
        }

        // record new offsets in the rear of the array
        passthroughOffsets[passthroughOffsets.length - 2] = startOffset;
        passthroughOffsets[passthroughOffsets.length - 1] = endOffset;

        // keep thing sorted
        Arrays.sort(passthroughOffsets);
    }

    /**
     * Moves the passthrough offsets at or after offset by size, for bytes inserted there that are
     * not passed through themselves.
     */
    private void shiftPassthrough(final int offset, final int size) {
        if (passthroughOffsets != null) {
            for (int i = 0; i < passthroughOffsets.length; i++) {
                if (passthroughOffsets[i] >= offset) {
                    passthroughOffsets[i] += size;
                }
            }
        }
    }

    /**
     * Replace an image with a new one at the given offet. The currently
     * positioned image is replaced.
     * 
     * @param offset the offset in bytes
     * @param sizeInBytes the size of the record being replaced
     * @param url the new URL for the image
     * @param imageResult the image result to write
     * @param mac the message authentication code
     * @return the difference in size between the replaced and old image
     */
    public int replaceImage(final int offset, final int sizeInBytes,
        final String url, final ImageResult imageResult, final Mac mac) {
        final int endPosition = getLength();
        final int originalPosition = getPosition();

        // Go to the point of insersion
        setPosition(offset);

        // Create the enclosed record
        final Object[] entry = buildImageBlock(url, imageResult, true, mac, -1);
        final int innerSize = ((byte[]) entry[0]).length;
        // +2 for the record marker and type, plus the size of the length prefix
        final int totalSize = innerSize + 2 + getCompressedIntSize(innerSize);

        // Patch the new record in place of the currently positioned one
        setLength(endPosition + totalSize - sizeInBytes);
        final byte[] array = getArray();
        // The tail after the old record moves to just after the new one, left or right depending
        // on which record is larger.
        System.arraycopy(array, offset + sizeInBytes, array, offset + totalSize,
            endPosition - offset - sizeInBytes);
        // Add the record
        setPosition(offset);
        writeByte(255);
        writeByte(2); // Record type
        writeByteArray((byte[]) entry[0]);
        // Save the offset of the data and the headers
        int recordOffset = offset + 2 + getCompressedIntSize(innerSize);
        recordPatch(recordOffset + ((Integer) entry[1]).intValue(), recordOffset
            + ((Integer) entry[2]).intValue(), getLength() - endPosition);
        setPosition(originalPosition + totalSize - sizeInBytes);

        // return the difference in size
        return totalSize - sizeInBytes;
    }

    /**
     * Appends one type 8 record to the buffer for plane id. Its body is length-prefixed and holds
     * the XOR length (nonzero only on the last plane), run id, zero-based plane index and the
     * plane bytes. On the last plane, the XOR of the inline MAC and every plane's MAC is appended.
     */
    private void writeBitPlane(final int id, final int recordId,
        final int planeIndex, final int maxPlanes, final byte[] data,
        final int offset, final int length, final byte[] xor, final Mac mac) {

        if (bitPlaneBuffers[id] == null) {
            bitPlaneBuffers[id] = new DataBuffer();
        }

        final DataBuffer planeBuffer = bitPlaneBuffers[id];

        planeBuffer.writeByte(255);
        planeBuffer.writeByte(8);

        final DataBuffer dataBuffer = new DataBuffer();
        byte[] macBytes = null;

        if (xor != null && planeIndex + 1 == maxPlanes) {
            dataBuffer.writeCompressedInt(xor.length);
        } else {
            dataBuffer.writeCompressedInt(0);
        }
        dataBuffer.writeCompressedInt(recordId);
        dataBuffer.writeCompressedInt(planeIndex);
        dataBuffer.writeByteArray(data, offset, length);

        if (mac != null && xor != null) {
            mac.reset();
            // Each plane's MAC covers its body before the XOR is appended. xor is changed in place
            // and shared by all planes of this image.
            mac.update(dataBuffer.toArray());

            macBytes = mac.doFinal();

            // Xor
            for (int i = 0; i < xor.length; i++) {
                xor[i] ^= macBytes[i];
            }
        }

        // only the last plane carries the combined mac
        if (xor != null && planeIndex + 1 == maxPlanes) {

            dataBuffer.write(xor);
        }
        planeBuffer.writeByteArray(dataBuffer.toArray());

    }

    /**
     * Writes pending plane buffers at the current position, lowest plane number first; unless
     * sendAll is set, only the first non-empty one is written. Written buffers are dropped, and
     * the written range is marked passthrough and, when a stream is set, flushed at once.
     */
    public void flushBitPlanes(final boolean sendAll) throws IOException {

        boolean success = false;

        final int size = getLength();

        for (int i = 0; i < bitPlaneBuffers.length; i++) {
            if (bitPlaneBuffers[i] != null) {

                write(bitPlaneBuffers[i].toArray());
                // reset the buffer
                success = true;
                bitPlaneBuffers[i] = null;

                if (!sendAll) {
                    // we are done as we removed one
                    break;
                }
            }
        }

        if (success) {
            // Mark the appended bit planes as passthrough. The shift is 0 because nothing lies
            // after the appended range.
            recordPatch(size, getLength(), 0);
            if (outputStream != null) {
                flushToStream(); // squirt out immediately
            }
        }
    }

    /**
     * Specify the stream to write the data to.
     * 
     * @param outputStream the stream to wite to
     */
    public void setOutputStream(final OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Determine whether no output stream is set on this writer.
     * 
     * @return <code>true</code> if no output stream is set
     */
    public boolean isDetached() {
        return outputStream == null;
    }

    /**
     * Finish the writing of the HTML to the stream.
     */
    public void finish() throws IOException {
        // Without a stream, finished stays false, so later appends are not flushed automatically.
        if (outputStream == null) {
            return;
        }
        finished = true;
        flushToStream();
        outputStream.flush();
    }

    /**
     * Writes the current contents to the stream.
     * 
     * @throws IOException
     */
    private void flushToStream() throws IOException {
        // Write the data out to the stream
        final byte[] array = getArray();
        final int offset = getArrayStart();
        final int length = getArrayPosition();

        // passthroughOffsets holds start/end pairs. Bytes before each start are written
        // compressed, bytes inside each pair raw, and the rest after the last end compressed.
        if (outputStream instanceof YKOutputStream && passthroughOffsets != null) {
            final YKOutputStream stream = (YKOutputStream) outputStream;

            // Alternate between compressed and passthrough blocks.

            int cur = 0; // current point in the buffer

            if (debugDump) {
                String nm = String.format("%04d", instanceId);

                final FileOutputStream fios =
                    new FileOutputStream("C:\\temp\\" + nm + "-orig", true);

                fios.write(array, offset, length);
                fios.close();
            }

            for (int i = 0; i < passthroughOffsets.length; i++) {
                stream.setPassthroughMode(false);
                int len = passthroughOffsets[i] - cur;
                stream.write(array, cur, len);
                cur += len;
                if (debugDump) {
                    String nm =
                        String.format("%04d-%03d", instanceId, debugRecordCount);
                    debugRecordCount++;

                    final FileOutputStream fios =
                        new FileOutputStream("C:\\temp\\" + nm + "-Aorig-E",
                            true);

                    fios.write(array, cur - len, len);
                    fios.close();
                }

                // Advances to the pair's end offset; the array length is always even, so i + 1
                // exists.
                i++;
                stream.setPassthroughMode(true);
                len = passthroughOffsets[i] - cur;
                stream.write(array, cur, len);
                cur += len;
                if (debugDump) {
                    String nm =
                        String.format("%04d-%03d", instanceId, debugRecordCount);

                    debugRecordCount++;
                    final FileOutputStream fios =
                        new FileOutputStream("C:\\temp\\" + nm + "-Aorig-P",
                            true);
                    fios.write(array, cur - len, len);
                    fios.close();
                }
            }
            stream.setPassthroughMode(false);
            int len = length - cur;
            stream.write(array, cur, len);

            if (debugDump) {
                String nm =
                    String.format("%04d-%03d", instanceId, debugRecordCount);
                debugRecordCount++;

                final FileOutputStream fios =
                    new FileOutputStream("C:\\temp\\" + nm + "-Aorig-E", true);

                fios.write(array, cur, len);
                fios.close();
            }
            // Cleared because reset below empties the buffer these offsets point into.
            passthroughOffsets = null;
        } else {
            if (debugDump) {
                String nm =
                    String.format("%04d-%03d", instanceId, debugRecordCount);
                debugRecordCount++;

                final FileOutputStream fios =
                    new FileOutputStream("C:\\temp\\" + nm + "-Aorig-E", true);

                fios.write(array, offset, length);
                fios.close();
            }
            outputStream.write(array, offset, length);
        }

        // Now reset the buffer
        reset();
    }

    /**
     * Obtain the compression mode set in this writer. This informs
     * the binary reader the format in which subsequent strings are encoded.
     * 
     * @return a value (-1 or 2) indicating LZSS text compression when 2
     */
    public int getCompressionMode() {
        if (compressStrings) {
            return 2;
        }
        return -1;
    }

    /**
     * Obtain whether the writer is finished.
     * 
     * @return <code>true</code> if finished, <code>false</code> otherwise.
     */
    public boolean isFinished() {
        return finished;
    }

}
