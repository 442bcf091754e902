/* Stand-in for the gateway host's fetched-image result; not part of the product. */
package net.rim.protocol.http.content.transcoder.utility;

import org.apache.commons.httpclient.HeaderGroup;

/**
 * One fetched image: where it came from, the response and, for a progressive JPEG, the offsets
 * of its bit planes.
 */
public class ImageResult {

    private final String location;
    private final int statusCode;
    private final String contentType;
    private final byte[] data;
    private final HeaderGroup responseHeaders;
    private final int[] bitPlaneOffsets;

    public ImageResult(final String location, final int statusCode, final String contentType,
            final byte[] data, final HeaderGroup responseHeaders, final int[] bitPlaneOffsets) {
        this.location = location;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.data = data;
        this.responseHeaders = responseHeaders;
        this.bitPlaneOffsets = bitPlaneOffsets;
    }

    /** The image URL as it was queued. */
    public String getLocation() {
        return this.location;
    }

    /** The HTTP status, 0 when the fetch failed. */
    public int getStatusCode() {
        return this.statusCode;
    }

    public String getContentType() {
        return this.contentType;
    }

    /** The body, null when the fetch failed. */
    public byte[] getData() {
        return this.data;
    }

    public HeaderGroup getResponseHeaders() {
        return this.responseHeaders;
    }

    /** {0, end of the inline part, end of plane 1, ...}, or null when not sent in planes. */
    public int[] getBitPlaneOffsets() {
        return this.bitPlaneOffsets;
    }
}
