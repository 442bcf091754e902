/* Stand-in for the gateway host's media type class; not part of the product. */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

/**
 * A media type with parameters, such as "text/html;q=0.8".
 */
public class MediaType {
    private final String mediaRange;
    private float quality = 1;

    /**
     * Parses "type/subtype" and its parameters; a missing or bad q-value counts as 1.
     */
    public MediaType(final String type) {
        final String[] parts = type.split(";");
        mediaRange = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            final String parameter = parts[i].trim();
            if (parameter.startsWith("q=")) {
                try {
                    quality = Float.parseFloat(parameter.substring(2).trim());
                } catch (final NumberFormatException e) {
                    quality = 1;
                }
            }
        }
    }

    /**
     * Returns "type/subtype" without parameters.
     */
    public String getMediaRange() {
        return mediaRange;
    }

    float getQuality() {
        return quality;
    }
}
