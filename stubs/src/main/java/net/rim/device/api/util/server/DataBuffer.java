/* Stand-in for the device platform's server-side DataBuffer class; not part of the product. */
package net.rim.device.api.util.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A growable byte buffer with a position and a length. Writes overwrite at the position and
 * extend the length when they pass it.
 */
public class DataBuffer {
    private byte[] array = new byte[64];
    private int position;
    private int length;

    /**
     * Creates an empty buffer.
     */
    public DataBuffer() {
    }

    /**
     * Writes the low 8 bits of b at the position.
     */
    public void writeByte(final int b) {
        ensureCapacity(1);
        array[position++] = (byte) b;
        if (position > length) {
            length = position;
        }
    }

    /**
     * Writes one byte, as writeByte.
     */
    public void write(final int b) {
        writeByte(b);
    }

    /**
     * Writes all of bytes at the position.
     */
    public void write(final byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    private void write(final byte[] bytes, final int offset, final int count) {
        ensureCapacity(count);
        System.arraycopy(bytes, offset, array, position, count);
        position += count;
        if (position > length) {
            length = position;
        }
    }

    /**
     * Writes value as an unsigned 32-bit number in big-endian 7-bit groups, the high bit set on
     * all groups but the last.
     */
    public void writeCompressedInt(final int value) {
        for (int shift = 7 * (getCompressedIntSize(value) - 1); shift > 0; shift -= 7) {
            writeByte((value >>> shift) | 0x80);
        }
        writeByte(value & 0x7F);
    }

    /**
     * Returns the number of bytes writeCompressedInt takes for value (1 to 5).
     */
    public static int getCompressedIntSize(final int value) {
        int size = 1;
        for (int rest = value >>> 7; rest != 0; rest >>>= 7) {
            size++;
        }
        return size;
    }

    /**
     * Writes the length of bytes as a compressed int, then the bytes.
     */
    public void writeByteArray(final byte[] bytes) {
        writeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes count as a compressed int, then count bytes of bytes from offset.
     */
    public void writeByteArray(final byte[] bytes, final int offset, final int count) {
        writeCompressedInt(count);
        write(bytes, offset, count);
    }

    /**
     * Reads the byte at the position and advances past it.
     *
     * @throws EOFException when the position is at or past the length
     */
    public byte readByte() throws IOException {
        if (position >= length) {
            throw new EOFException();
        }
        return array[position++];
    }

    /**
     * Makes room for n more bytes past the position.
     */
    public void ensureCapacity(final int n) {
        final int needed = position + n;
        if (needed > array.length) {
            array = Arrays.copyOf(array, Math.max(needed, array.length * 2));
        }
    }

    /**
     * Moves the position n bytes on; bytes added to the length read as zero.
     */
    public void skipBytes(final int n) {
        ensureLength(position + n);
        position += n;
    }

    /**
     * Returns the position, where the next read or write happens.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Moves the position.
     */
    public void setPosition(final int position) {
        this.position = position;
    }

    /**
     * Returns the number of data bytes.
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the length; bytes added read as zero, and the position is clipped to the length.
     */
    public void setLength(final int newLength) {
        if (newLength > array.length) {
            array = Arrays.copyOf(array, Math.max(newLength, array.length * 2));
        }
        if (newLength > length) {
            Arrays.fill(array, length, newLength, (byte) 0);
        }
        length = newLength;
        if (position > length) {
            position = length;
        }
    }

    /**
     * Makes the length at least n.
     */
    public void ensureLength(final int n) {
        if (n > length) {
            setLength(n);
        }
    }

    /**
     * Returns the backing array, which may be longer than the data unless trim was called.
     */
    public byte[] getArray() {
        return array;
    }

    /**
     * Cuts the backing array to exactly the length.
     */
    public void trim() {
        if (array.length != length) {
            array = Arrays.copyOf(array, length);
        }
    }

    /**
     * Returns a copy of the data.
     */
    public byte[] toArray() {
        return Arrays.copyOf(array, length);
    }

    /**
     * Returns the array index of the data's first byte (always 0).
     */
    public int getArrayStart() {
        return 0;
    }

    /**
     * Returns the array index of the position.
     */
    public int getArrayPosition() {
        return getArrayStart() + position;
    }

    /**
     * Empties the buffer. A fresh backing array is taken, so an array handed out by getArray keeps
     * its bytes.
     */
    public void reset() {
        array = new byte[64];
        position = 0;
        length = 0;
    }
}
