/* Stand-in for the gateway host's URI encoding utility; not part of the product. */
package net.rim.protocol.http.content.transcoder.utility;

import java.nio.charset.StandardCharsets;

/**
 * URI encoding helpers.
 */
public final class URIEncoderUtil {

    private URIEncoderUtil() {
    }

    /**
     * Percent-encodes, as UTF-8 bytes, every character outside printable US-ASCII (non-ASCII,
     * control characters and spaces); null gives null.
     */
    public static String encodeNonUSASCII(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length();) {
            final int cp = s.codePointAt(i);
            final int next = i + Character.charCount(cp);
            if (cp > 0x20 && cp < 0x7F) {
                out.append((char) cp);
            } else {
                for (byte b : s.substring(i, next).getBytes(StandardCharsets.UTF_8)) {
                    out.append(String.format("%%%02X", b & 0xFF));
                }
            }
            i = next;
        }
        return out.toString();
    }
}
