package net.rim.ippp.cache.html;

import java.io.IOException;
import java.util.HashMap;

/**
 * The transcoder that a page is streamed for: it knows the Accept lines and sends the response
 * headers to the device before the streamed body.
 */
public interface AcceptLineProvider {
    HashMap getMapOfOutputToAcceptLine();

    void sendResponseHeaders() throws IOException;
}
