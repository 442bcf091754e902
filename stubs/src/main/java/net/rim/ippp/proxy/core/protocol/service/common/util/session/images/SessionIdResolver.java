/* Stand-in for the gateway host's device session; not part of the product. */
package net.rim.ippp.proxy.core.protocol.service.common.util.session.images;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import net.rim.ippp.core.gateway.service.session.ServiceSession;

/**
 * The session of one device and BSM id: its MAC key, the resources the device holds and the
 * cookies stored for it.
 */
public class SessionIdResolver {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String macKey;
    private final Hashtable<String, CachedResource> resources = new Hashtable<String, CachedResource>();
    private final Hashtable<String, String> cookies = new Hashtable<String, String>();

    private SessionIdResolver() {
        final byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        final StringBuilder hex = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            hex.append(String.format("%02x", key[i] & 0xFF));
        }
        this.macKey = hex.toString();
    }

    /**
     * Returns the session of deviceId and bsmId, created on first use; null when either id is
     * null or the session service is not running.
     */
    public static SessionIdResolver resolve(final String deviceId, final String bsmId) {
        if (deviceId == null || bsmId == null) {
            return null;
        }
        return (SessionIdResolver) ServiceSession.getInstance().getSession(
                Arrays.asList(deviceId, bsmId), SessionIdResolver::new);
    }

    /** The session's key for the records' MACs. */
    public String getMacKey() {
        return this.macKey;
    }

    /** The resource the device holds for url, or null. */
    public CachedResource lookup(final String url) {
        return this.resources.get(url);
    }

    /** Records that the device holds resource for url (filled by the host). */
    public void putResource(final String url, final CachedResource resource) {
        this.resources.put(url, resource);
    }

    /** Stores a cookie header's value (x-rim-set-cookie, x-rim-set-cookie2). */
    public void setCookie(final String header, final String value) {
        this.cookies.put(header, value);
    }

    /** The stored value of a cookie header, or null. */
    public String getCookie(final String header) {
        return this.cookies.get(header);
    }
}
