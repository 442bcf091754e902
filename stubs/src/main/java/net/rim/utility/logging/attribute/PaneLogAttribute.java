/* Stand-in for the gateway host's log pane entry; not part of the product. */
package net.rim.utility.logging.attribute;

/**
 * One entry for the host's log pane.
 */
public class PaneLogAttribute {
    private final String text;

    public PaneLogAttribute(final String text) {
        this.text = text;
    }

    public String toString() {
        return this.text;
    }
}
