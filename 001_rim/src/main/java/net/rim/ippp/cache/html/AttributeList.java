package net.rim.ippp.cache.html;

import java.util.Vector;

/**
 * The attributes of a tag, in the order given.
 */
public final class AttributeList extends Vector {

    public AttributeList(final int capacity) {
        super(capacity);
    }

    /**
     * Removes all attributes.
     */
    public void reset() {
        removeAllElements();
    }
}
