package net.rim.ippp.cache.html;

import java.util.Arrays;

/**
 * A char array as a table key, compared by content.
 */
public final class CharArrayKey {

    private final char[] chars;

    public CharArrayKey(final char[] chars) {
        this.chars = chars;
    }

    public boolean equals(final Object other) {
        return other instanceof CharArrayKey && Arrays.equals(this.chars, ((CharArrayKey) other).chars);
    }

    public int hashCode() {
        return Arrays.hashCode(this.chars);
    }
}
