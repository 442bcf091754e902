/* Stand-in for the gateway host's device profiles; not part of the product. */
package net.rim.protocol.http.content.transcoder.utility;

import net.rim.application.ipproxyservice.RimPublicProperties;

/**
 * A named device profile: the comma-separated values of the property "Profile.&lt;name&gt;".
 */
public final class Profile {
    private final String[] values;

    private Profile(final String values) {
        this.values = values.split(",");
    }

    public static Profile getInstance(final String name) {
        return new Profile(RimPublicProperties.getInstance().getProperty("Profile." + name, ""));
    }

    /**
     * @return the value at the index as an int, or -1 when missing or not a number
     */
    public int getValueAsInt(final int index) {
        try {
            return Integer.parseInt(this.values[index].trim());
        } catch (final RuntimeException e) {
            return -1;
        }
    }
}
