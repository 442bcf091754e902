/* Stand-in for the gateway host's HTTP message classes; not part of the product. */
package net.rim.web.retrieval.protocol;

import java.util.Vector;

/**
 * An HTTP header; a header sent several times holds each of its values.
 */
public class HttpHeader {
    private final String name;
    private final Vector values = new Vector();

    public HttpHeader(final String name, final String value) {
        this.name = name;
        this.values.addElement(value);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return (String) this.values.firstElement();
    }

    public void setValue(final String value) {
        this.values.removeAllElements();
        this.values.addElement(value);
    }

    void addValue(final String value) {
        this.values.addElement(value);
    }

    /**
     * @return every value of the header, joined by ", "
     */
    public String getCombinedValues() {
        return String.join(", ", this.values);
    }
}
