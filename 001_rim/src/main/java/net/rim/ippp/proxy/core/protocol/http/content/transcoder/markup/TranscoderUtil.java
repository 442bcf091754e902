package net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the markup transcoders.
 */
public final class TranscoderUtil {

    private TranscoderUtil() {
    }

    /**
     * Converts a time-out in seconds to milliseconds.
     */
    public static long timeoutMillis(final int seconds) {
        return seconds * 1000L;
    }

    /**
     * Returns an HMAC-SHA1 keyed by the UTF-8 bytes of key, or null when key is null.
     */
    public static Mac createMac(final String key) {
        if (key == null) {
            return null;
        }
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac;
        } catch (GeneralSecurityException e) {
            // Every Java platform provides HmacSHA1.
            throw new IllegalStateException(e);
        }
    }
}
