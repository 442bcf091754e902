/* Stand-in for the gateway host's Accept header parser; not part of the product. */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

import java.util.ArrayList;

/**
 * The media types of Accept lines, ordered by descending q-value.
 */
public class MediaTypesOrderedList {
    private final ArrayList<MediaType> list = new ArrayList<MediaType>();

    /**
     * Creates an empty list.
     */
    public MediaTypesOrderedList() {
    }

    /**
     * Adds the comma-separated media types of an Accept line; a null line adds nothing.
     */
    public void add(final String acceptLine) {
        if (acceptLine == null) {
            return;
        }
        final String[] types = acceptLine.split(",");
        for (int i = 0; i < types.length; i++) {
            if (types[i].trim().length() == 0) {
                continue;
            }
            final MediaType type = new MediaType(types[i]);
            // After the last entry of at least the same q-value, so equal ones keep their order
            int at = list.size();
            while (at > 0 && list.get(at - 1).getQuality() < type.getQuality()) {
                at--;
            }
            list.add(at, type);
        }
    }

    /**
     * Returns the MediaType entries, highest q-value first.
     */
    public ArrayList<MediaType> getOrderedList() {
        return list;
    }
}
