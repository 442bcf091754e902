package net.rim.ippp.platform.core.service.protocol.http.handler.text;

/**
 * A growable run of characters, with a flag telling whether it holds characters above 0xFF.
 */
public final class TextRun {

    private char[] chars = new char[64];
    private int length;
    private boolean wide;

    /**
     * Empties the run and clears its wide flag.
     */
    public void clear() {
        this.length = 0;
        this.wide = false;
    }

    /**
     * Appends the characters; the wide flag is or-ed into the run's flag.
     */
    public void append(final char[] text, final boolean wide) {
        if (this.length + text.length > this.chars.length) {
            char[] grown = new char[Math.max(this.chars.length * 2, this.length + text.length)];
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
        System.arraycopy(text, 0, this.chars, this.length, text.length);
        this.length += text.length;
        this.wide |= wide;
    }

    /**
     * Returns true when a wide run was appended since the last clear.
     */
    public boolean hasWideChars() {
        return this.wide;
    }

    /**
     * Collapses each run of white space into one space.
     */
    public void normalize() {
        int j = 0;
        boolean inSpace = false;
        for (int i = 0; i < this.length; i++) {
            char c = this.chars[i];
            if (!isSpace(c)) {
                this.chars[j++] = c;
                inSpace = false;
            } else if (!inSpace) {
                this.chars[j++] = ' ';
                inSpace = true;
            }
        }
        this.length = j;
    }

    /**
     * Drops the leading white space.
     */
    public void trimLeading() {
        int i = 0;
        while (i < this.length && isSpace(this.chars[i])) {
            i++;
        }
        System.arraycopy(this.chars, i, this.chars, 0, this.length - i);
        this.length -= i;
    }

    /**
     * Returns the number of characters in the run.
     */
    public int length() {
        return this.length;
    }

    /**
     * Returns a copy of the characters.
     */
    public char[] toChars() {
        char[] copy = new char[this.length];
        System.arraycopy(this.chars, 0, copy, 0, this.length);
        return copy;
    }

    private static boolean isSpace(final char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }
}
