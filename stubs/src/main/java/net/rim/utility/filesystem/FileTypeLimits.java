/* Stand-in for the gateway host's per-type size limits; not part of the product. */
package net.rim.utility.filesystem;

import net.rim.application.ipproxyservice.RimPublicProperties;

/**
 * Size limits by content type, from the properties "FileTypeLimits.&lt;type&gt;" (in KB).
 */
public final class FileTypeLimits {
    private FileTypeLimits() {
    }

    /**
     * @return the limit for the content type in KB, or 0 when none is set
     */
    public static int getMaxKBytes(final String type) {
        return RimPublicProperties.getInstance().getIntProperty("FileTypeLimits." + type, 0);
    }
}
