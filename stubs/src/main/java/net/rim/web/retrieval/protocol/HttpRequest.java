/* Stand-in for the gateway host's HTTP message classes; not part of the product. */
package net.rim.web.retrieval.protocol;

/**
 * An HTTP request, from the device or to the server.
 */
public class HttpRequest extends HttpTransmission {
}
