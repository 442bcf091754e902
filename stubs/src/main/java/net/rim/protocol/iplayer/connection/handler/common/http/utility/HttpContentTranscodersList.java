/* Stand-in for the gateway host's registry of content transcoders; not part of the product. */
package net.rim.protocol.iplayer.connection.handler.common.http.utility;

/**
 * Answers whether content of one type can be delivered as another.
 */
public class HttpContentTranscodersList {
    /**
     * Returns the output type when outputRange ("*&#47;*", "type/*" or a type, any letter case)
     * covers inputType, else null.
     *
     * @param name the transcoder's name; not used by this stand-in
     */
    public static String getContentTranscoder(final String name, final String inputType,
        final String outputRange) {
        final String input = inputType.toLowerCase();
        final String range = outputRange.toLowerCase();
        if (range.equals("*/*") || range.equals(input)
            || (range.endsWith("/*") && input.startsWith(range.substring(0, range.length() - 1)))) {
            return outputRange;
        }
        return null;
    }
}
