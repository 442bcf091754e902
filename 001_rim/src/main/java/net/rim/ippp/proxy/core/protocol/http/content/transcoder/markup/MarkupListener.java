package net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup;

import java.io.IOException;
import java.io.Reader;

import net.rim.ippp.platform.core.service.protocol.http.handler.text.ContentScanner;

/**
 * Receives the markup found by a ContentScanner, in document order.
 */
public interface MarkupListener {

    /**
     * A start tag begins; name is lower-cased and not reused by the scanner.
     */
    void startTag(char[] name);

    /**
     * An attribute name of the current start tag, lower-cased.
     */
    void appendText(char[] buf, int start, int length);

    /**
     * The raw value of the attribute named last, entities not decoded.
     */
    void handleToken(char[] buf, int start, int length);

    /**
     * All attributes of the start tag are given. The listener may read the element's raw
     * content from in, through the scanner's readUntil or readScript.
     */
    void handleTag(ContentScanner scanner, Reader in, boolean hasBody) throws IOException;

    /**
     * Raw text between tags, entities not decoded.
     */
    void handleText(char[] buf, int offset, int length);

    /**
     * An end tag; name is lower-cased.
     */
    void processTag(char[] name);
}
