package net.rim.ippp.app.proxy.protocol.http.content.transcoder.util;

import java.nio.charset.Charset;

/**
 * IANA MIBenum numbers of the charsets strings are written in.
 */
public final class CharsetCodes {

    /** Canonical charset names, each matched by the number at the same index of IDS. */
    private static final String[] NAMES = {
        "US-ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5",
        "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "Shift_JIS", "EUC-JP",
        "EUC-KR", "ISO-2022-JP", "UTF-8", "GBK", "UTF-16BE", "UTF-16LE", "UTF-16", "GB2312",
        "Big5", "KOI8-R", "windows-1250", "windows-1251", "windows-1252", "windows-1253",
        "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258"
    };
    private static final int[] IDS = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 38, 39, 106, 113, 1013, 1014, 1015, 2025,
        2026, 2084, 2250, 2251, 2252, 2253, 2254, 2255, 2256, 2257, 2258
    };

    private CharsetCodes() {
    }

    /**
     * Returns the MIBenum of a charset given by its IANA or Java name, or 0 when it is null,
     * unknown or not supported.
     */
    public static int charsetId(final String encoding) {
        if (encoding == null) {
            return 0;
        }
        String name;
        try {
            name = Charset.forName(encoding.trim()).name();
        } catch (IllegalArgumentException e) {
            return 0;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return IDS[i];
            }
        }
        return 0;
    }
}
