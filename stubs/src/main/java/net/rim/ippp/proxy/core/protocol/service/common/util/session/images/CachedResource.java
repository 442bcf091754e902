/* Stand-in for a resource held by the gateway host's device session; not part of the product. */
package net.rim.ippp.proxy.core.protocol.service.common.util.session.images;

/**
 * What a device's session knows of a resource the device already holds.
 */
public class CachedResource {

    private final byte[] digest;
    private final int size;
    private final boolean stale;

    public CachedResource(final byte[] digest, final int size, final boolean stale) {
        this.digest = digest;
        this.size = size;
        this.stale = stale;
    }

    /** True when the device's copy must be refreshed. */
    public boolean isStale() {
        return this.stale;
    }

    /** The size in bytes. */
    public int getSize() {
        return this.size;
    }

    /** The content digest. */
    public byte[] getDigest() {
        return this.digest;
    }
}
