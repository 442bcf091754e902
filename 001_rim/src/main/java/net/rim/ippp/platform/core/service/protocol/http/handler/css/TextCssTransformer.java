package net.rim.ippp.platform.core.service.protocol.http.handler.css;

import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;

/**
 * Writes a style sheet as standardized text, its @import rules inlined or kept.
 */
public class TextCssTransformer extends CssTransformer {

    public TextCssTransformer(final boolean defaultMedia, final boolean inlineImports, final String[] media, final HttpFetcher fetcher) {
        super(defaultMedia, inlineImports, media, fetcher);
    }

    public String getContentType() {
        return "text/css";
    }
}
