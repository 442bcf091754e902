/* Stand-in for the gateway host's HTTP helpers; not part of the product. */
package net.rim.web.retrieval.protocol;

/**
 * Parses header values such as "text/html; charset=utf-8".
 */
public final class ProtocolUtilities {
    private ProtocolUtilities() {
    }

    /**
     * @return the media type of a Content-Type value, lower case, without parameters
     */
    public static String getContentType(final String header) {
        final int semicolon = header.indexOf(';');
        return (semicolon == -1 ? header : header.substring(0, semicolon)).trim().toLowerCase();
    }

    /**
     * @return the charset parameter of a Content-Type value, or null
     */
    public static String getCharsetValue(final String header) {
        final int semicolon = header.indexOf(';');
        return semicolon == -1 ? null : getAttributeValue(header.substring(semicolon + 1), "charset", ";");
    }

    /**
     * @return the value of name=value among the separated attributes, unquoted, or null
     */
    public static String getAttributeValue(final String attributes, final String name, final String separator) {
        final String[] parts = attributes.split(java.util.regex.Pattern.quote(separator));
        for (int i = 0; i < parts.length; i++) {
            final int equals = parts[i].indexOf('=');
            if (equals != -1 && parts[i].substring(0, equals).trim().equalsIgnoreCase(name)) {
                return parts[i].substring(equals + 1).trim().replace("\"", "");
            }
        }
        return null;
    }
}
