package net.rim.ippp.platform.core.service.protocol.http.handler.css;

import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;

/**
 * Writes a style sheet in binary form; its @import rules are left to the caller (getImports()).
 */
public class BinaryCssTransformer extends CssTransformer {

    public BinaryCssTransformer(final boolean defaultMedia, final String[] media, final HttpFetcher fetcher) {
        super(defaultMedia, false, media, fetcher);
    }

    public String getContentType() {
        return "application/vnd.rim.css";
    }
}
