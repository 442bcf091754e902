/* Stand-in for the gateway host's transcoder plug-in API; not part of the product. */
package net.rim.protocol.http.content.transcoder;

import java.util.HashMap;

import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;

/**
 * What the host calls on a content transcoder plug-in: the requests from the device and the
 * responses from the server pass through it.
 */
public abstract class HttpContentTranscoder {
    /**
     * @return the output content type mapped to the Accept line to send to the server
     */
    public abstract HashMap getMapOfOutputToAcceptLine();

    public abstract void transcodeDevice(HttpRequest request) throws HttpContentTranscoderException;

    public abstract void transcodeDevice(HttpResponse response) throws HttpContentTranscoderException;

    public abstract void transcodeServer(HttpRequest request) throws HttpContentTranscoderException;

    public abstract void transcodeServer(HttpResponse response) throws HttpContentTranscoderException;
}
