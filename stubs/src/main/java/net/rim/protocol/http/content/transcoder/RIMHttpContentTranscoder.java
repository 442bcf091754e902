/* Stand-in for the gateway host's transcoder plug-in API; not part of the product. */
package net.rim.protocol.http.content.transcoder;

/**
 * Base of the transcoders shipped with the gateway itself.
 */
public abstract class RIMHttpContentTranscoder extends HttpContentTranscoder {
}
