package net.rim.ippp.cache.html;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import net.rim.ippp.platform.core.service.protocol.http.handler.text.CharsetMismatchException;
import net.rim.ippp.platform.core.service.protocol.http.handler.text.ContentScanner;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.ImageResolver;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;

/**
 * Transcodes a page into the binary markup stream: decodes its bytes, scans the markup through a
 * {@link CssJsHtmlTranscoder} and then writes the page and its images, whole or streamed.
 */
public final class HtmlTranscodeEngine {
    private HtmlTranscodeEngine() {
    }

    /**
     * Transcodes a page whose charset is not known (ISO-8859-1 is assumed).
     */
    public static byte[] transcode(final String contentType, final byte[] data, final Hashtable headers, final URL url)
            throws IOException {
        return transcode(contentType, null, data, headers, url);
    }

    /**
     * Transcodes a page into a byte array.
     */
    public static byte[] transcode(final String contentType, final String charset, final byte[] data,
            final Hashtable headers, final URL url) throws IOException {
        return transcodeToStream(contentType, charset, data, headers, url, null, null);
    }

    /**
     * Transcodes a page and streams it to out once its headers are sent through provider.
     *
     * @param contentType the page's media type; text/plain is taken as one text
     * @param charset the page's charset, or null for ISO-8859-1
     * @param headers the device's headers, lower-case names
     * @param out the stream to the device, or null to return the whole result
     * @return the result, or null when it was written to out
     */
    public static byte[] transcodeToStream(final String contentType, final String charset, final byte[] data,
            final Hashtable headers, final URL url, final OutputStream out, final AcceptLineProvider provider)
            throws IOException {
        // Cookies the server set are kept in the device's session
        final SessionIdResolver session = SessionIdResolver.resolve((String) headers.get("x-rim-deviceid"),
                (String) headers.get("x-rim-bsm-id"));
        if (session != null) {
            storeCookie(session, headers, "x-rim-set-cookie");
            storeCookie(session, headers, "x-rim-set-cookie2");
        }
        try {
            return run(contentType, charset != null ? charset : "ISO-8859-1", data, headers, url, out, provider);
        } catch (final CharsetMismatchException e) {
            // The page declared another charset: start again in that one
            return run(contentType, e.getCharset(), data, headers, url, out, provider);
        }
    }

    private static void storeCookie(final SessionIdResolver session, final Hashtable headers, final String name) {
        final String value = (String) headers.get(name);
        if (value != null) {
            session.setCookie(name, value);
        }
    }

    private static byte[] run(final String contentType, final String encoding, final byte[] data,
            final Hashtable headers, final URL url, final OutputStream out, final AcceptLineProvider provider)
            throws IOException {
        final MarkupBinaryWriter writer = new MarkupBinaryWriter(headers, out);
        // Prologue: the string compression mode, then the slots for the page position and the image count
        writer.writeCompressedInt(writer.getCompressionMode());
        final int countOffset = writer.reservePatchSlot();
        writer.reservePatchSlot();

        final boolean plain = "text/plain".equalsIgnoreCase(contentType);
        final CssJsHtmlTranscoder rewriter = new CssJsHtmlTranscoder(writer, new ImageResolver(url, headers),
                new HttpFetcher(url), headers, true, url != null ? url.toString() : null, provider,
                version((String) headers.get("x-rim-gw-properties")), countOffset, !plain);
        rewriter.encoding = encoding;
        rewriter.initMac();

        final char[] text = new String(data, encoding).toCharArray();
        if (plain) {
            rewriter.handleText(text, 0, text.length);
        } else {
            new ContentScanner(rewriter).scan(new CharArrayReader(text));
        }
        rewriter.transcode();
        return writer.isDetached() ? (byte[]) rewriter.toBytes() : null;
    }

    /**
     * @return the gateway version "major.minor" as major * 1000 + minor (16.7 gives 16007), 0 when absent
     */
    private static int version(final String properties) {
        if (properties == null) {
            return 0;
        }
        final int dot = properties.indexOf('.');
        return Integer.parseInt(properties.substring(0, dot)) * 1000 + Integer.parseInt(properties.substring(dot + 1));
    }
}
