package net.rim.ippp.cache.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import net.rim.compress.YKOutputStream;
import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.CachedResource;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.protocol.http.content.transcoder.utility.ImageResult;

/**
 * Images of transcoded pages: queued while parsing, fetched from 127.0.0.1 and written in place,
 * replaced or appended.
 */
public class ImageTest {
    private static final byte[] GIF = "GIF89a-a".getBytes();
    private boolean headersSent;

    private final AcceptLineProvider provider = new AcceptLineProvider() {
        public HashMap getMapOfOutputToAcceptLine() {
            return new HashMap();
        }

        public void sendResponseHeaders() {
            ImageTest.this.headersSent = true;
        }
    };

    @After
    public void clear() {
        System.clearProperty("IPPP.connection.MaxNumberOfKBytesToSend");
        System.clearProperty("application.handler.html.inlineImagesBegin");
        System.clearProperty("application.handler.html.images.FetchTimeout");
        ServiceSession.getInstance().stop();
    }

    /** Serves the named GIFs under dir; returns the URL prefix they resolve to. */
    private static String serve(final String dir, final String... names) throws IOException {
        String url = null;
        for (final String name : names) {
            url = Markup.serve(dir + name, "image/gif", GIF);
        }
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    private static Hashtable headers(final String version, final String... more) {
        final Hashtable h = Markup.headers(more);
        h.put("x-rim-gw-properties", version);
        return h;
    }

    /** Transcodes page detached (no stream) and dumps the result. */
    private static String detached(final String base, final String page, final Hashtable headers) throws IOException {
        final byte[] out = HtmlTranscodeEngine.transcode("text/html", "UTF-8", page.getBytes(StandardCharsets.UTF_8),
                headers, new URL(base + "page.html"));
        return Markup.dump(out, ((String) headers.get("x-rim-gw-properties")).matches("16\\.[0-6]"));
    }

    /** Transcodes page to a stream and dumps what the stream got. */
    private String streamed(final String base, final String page, final Hashtable headers) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.headersSent = false;
        assertNull(HtmlTranscodeEngine.transcodeToStream("text/html", null, page.getBytes(), headers,
                new URL(base + "page.html"), out, this.provider));
        assertTrue(this.headersSent);
        return Markup.dump(out.toByteArray());
    }

    private static int count(final String s, final String regex) {
        final Matcher m = Pattern.compile(regex).matcher(s);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static String pageOnly(final String dump) {
        return dump.replaceAll("<6 [^>]*>", "");
    }

    /** The placeholders of a dump as "#n url>tag", URLs relative to base. */
    private static String queued(final String dump, final String base) {
        final Matcher m = Pattern.compile("<5 #(\\d+) ([^>]*)>(\\w+)").matcher(dump);
        final StringBuilder s = new StringBuilder();
        while (m.find()) {
            s.append(" #").append(m.group(1)).append(' ').append(m.group(2).replace(base, "")).append('>').append(m.group(3));
        }
        return s.toString();
    }

    @Test
    public void queuesEachImageOnce() throws IOException {
        final String b = serve("/q/", "a.gif");
        final String page = "<html><body background=\"bg.gif\"><table background=\"t.gif\"><tr background=\"r.gif\">"
            + "<th background=\"h.gif\">x</th></tr></table><table><tr><td background=\"d.gif\">y</td></tr></table>"
            + "<img src=\"a.gif\"><img src=\"a.gif\"><img src=\"\u20ac.gif\"><img src=\"no.gif\"></body></html>";
        final String all = detached(b, page, headers("16.7", "x-rim-ignore-image", "no.gif"));
        assertTrue(all, all.startsWith("images=8|"));
        assertEquals(" #0 " + b.replace("q/", "favicon.ico>html") + " #1 bg.gif>body #2 t.gif>table #3 r.gif>tr #4 h.gif>th"
            + " #5 d.gif>td #6 a.gif>img #7 %E2%82%AC.gif>img", queued(all, b));
        assertTrue(all.contains("<5 #6 " + b + "a.gif>img[181=a.gif]img[181=a.gif]<5 #7 "));
        assertEquals(8, count(all, "<6 #"));
        assertTrue(all.contains("<6 #6 200 8B mac0>"));
        // Before 16.7 only img src is queued
        assertEquals(" #0 a.gif>img #1 %E2%82%AC.gif>img #2 no.gif>img", queued(detached(b, page, headers("16.5")), b));
        // The threshold
        assertEquals(" #0 " + b.replace("q/", "favicon.ico>html") + " #1 bg.gif>body",
            queued(detached(b, page, headers("16.7", "x-rim-image-threshold", "2")), b));
    }

    @Test
    public void insertsImagesIntoDetachedPage() throws IOException {
        final String b = serve("/d/", "a.gif");
        Markup.serve("/d/n.gif", "304", new byte[0]);
        final String page = "<p><img src=\"a.gif\"><img src=\"n.gif\"></p>";
        assertEquals("images=2|p{<2 " + b + "a.gif 200 8B mac0>img[181=a.gif]<2 " + b + "n.gif 304 0B mac0>img[181=n.gif]}",
            detached(b, page, headers("16.2")));
        final String numbered = detached(b, page, headers("16.3"));
        assertEquals("images=2|p{<5 #0 " + b + "a.gif>img[181=a.gif]<5 #1 " + b + "n.gif>img[181=n.gif]}",
            pageOnly(numbered));
        assertTrue(numbered, numbered.contains("<6 #0 200 8B mac0>") && numbered.contains("<6 #1 304 0B mac0>"));
    }

    @Test
    public void streamsPlaceholdersThenReplacesOrAppends() throws IOException {
        final String b = serve("/s/", "a.gif", "b.gif", "c.gif");
        final String page = "<p><img src=\"a.gif\"><img src=\"b.gif\"><img src=\"c.gif\"></p>";
        System.setProperty("application.handler.html.inlineImagesBegin", "2");
        final String two = streamed(b, page, headers("16.7"));
        assertTrue(two, two.startsWith("images=3|p{"));
        // The first two to arrive replace their placeholders; the third is appended to its number
        assertEquals(two, 2, count(two, "<2 [^>]*/(\\w)\\.gif 200 8B mac0>img\\[181=\\1\\.gif\\]"));
        assertEquals(1, count(two, "<5 #(\\d) [^>]*>.*<6 #\\1 200 8B mac0>"));
        assertEquals(two, 1, count(two, "\\}"));
        System.setProperty("application.handler.html.inlineImagesBegin", "0");
        final String none = streamed(b, page, headers("16.7"));
        assertEquals("images=3|p{<5 #0 " + b + "a.gif>img[181=a.gif]<5 #1 " + b + "b.gif>img[181=b.gif]<5 #2 " + b
            + "c.gif>img[181=c.gif]}", pageOnly(none));
        assertEquals(3, count(none, "<6 #\\d 200 8B mac0>"));
    }

    @Test
    public void keepsToTheBudget() throws IOException {
        final String b = serve("/b/", "a.gif");
        Markup.serve("/b/big.gif", "image/gif", new byte[1000]);
        System.setProperty("IPPP.connection.MaxNumberOfKBytesToSend", "3");
        // A page past 3 KB less 2 KB gets no images and comes back as bytes
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final String text = new String(new char[1100]).replace('\0', 'x');
        final byte[] bytes = HtmlTranscodeEngine.transcodeToStream("text/html", null,
            ("<p>" + text + "<img src=\"a.gif\"></p>").getBytes(), headers("16.7"), new URL(b + "page.html"), out,
            this.provider);
        assertNotNull(bytes);
        assertEquals(0, out.size());
        assertFalse(this.headersSent);
        assertEquals("images=0|p{\"" + text + "\"<5 #0 " + b + "a.gif>img[181=a.gif]}", Markup.dump(bytes));
        // An image that would pass the budget is left out
        assertEquals("images=2|p{<5 #0 " + b + "a.gif>img[181=a.gif]img[181=big.gif]}<6 #0 200 8B mac0>",
            detached(b, "<p><img src=\"a.gif\"><img src=\"big.gif\"></p>", headers("16.3")));
    }

    @Test
    public void skipsImagesTheSessionHoldsFresh() throws IOException {
        final String b = serve("/k/", "a.gif", "b.gif");
        ServiceSession.getInstance().start();
        final SessionIdResolver session = SessionIdResolver.resolve("d5", "b5");
        session.putResource(b + "a.gif", new CachedResource(new byte[] {1}, 8, false));
        session.putResource(b + "b.gif", new CachedResource(new byte[] {2}, 8, true));
        final String page = "<p><img src=\"a.gif\"><img src=\"b.gif\"></p>";
        assertEquals("images=1|p{img[181=a.gif]<5 #0 " + b + "b.gif>img[181=b.gif]}<6 #0 200 8B mac20>",
            detached(b, page, headers("16.3", "x-rim-deviceid", "d5", "x-rim-bsm-id", "b5")));
        final String all = detached(b, page,
            headers("16.3", "x-rim-deviceid", "d5", "x-rim-bsm-id", "b5", "cache-control", "max-age=0, no-cache"));
        assertEquals("images=2|p{<5 #0 " + b + "a.gif>img[181=a.gif]<5 #1 " + b + "b.gif>img[181=b.gif]}", pageOnly(all));
    }

    @Test
    public void macsEveryInsertedRecord() throws IOException {
        final String b = serve("/m/", "a.gif", "b.gif");
        ServiceSession.getInstance().start();
        final String page = "<p><img src=\"a.gif\"><img src=\"b.gif\"></p>";
        final String inserted = detached(b, page, headers("16.2", "x-rim-deviceid", "d6", "x-rim-bsm-id", "b6"));
        assertEquals(inserted, 2, count(inserted, "<2 [^>]* 8B mac20>"));
        final String numbered = detached(b, page, headers("16.3", "x-rim-deviceid", "d6", "x-rim-bsm-id", "b6"));
        assertEquals(numbered, 2, count(numbered, "<6 #\\d 200 8B mac20>"));
        System.setProperty("application.handler.html.inlineImagesBegin", "1");
        final String streamed = streamed(b, page, headers("16.7", "x-rim-deviceid", "d6", "x-rim-bsm-id", "b6"));
        assertEquals(streamed, 2, count(streamed, " mac20>"));
    }

    /** A progressive JPEG with seven scans of eight bytes each; the first ends at byte 17. */
    private static byte[] progressiveJpeg() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC2, 0, 5, 8, 0, 1}, 0, 9);
        for (int scan = 0; scan < 7; scan++) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xDA, 0, 3, 1, 2, 3, 4}, 0, 8);
        }
        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    @Test
    public void sendsProgressiveJpegInBitPlanes() throws IOException {
        final String b = Markup.serve("/j/p.jpg", "image/jpeg", progressiveJpeg()).replace("p.jpg", "");
        final String page = "<p><img src=\"p.jpg\"></p>";
        System.setProperty("application.handler.html.inlineImagesBegin", "0");
        // The first plane inline, at most four after it
        assertTrue(streamed(b, page, headers("16.10")).endsWith(
            "<6 #0 200 17B mac0><8 run 1 plane 0><8 run 1 plane 1><8 run 1 plane 2><8 run 1 plane 3>"));
        assertTrue(streamed(b, page, headers("16.7")).endsWith("}<6 #0 200 67B mac0>"));
        assertTrue(detached(b, page, headers("16.10")).endsWith("<8 run 1 plane 3>"));
    }

    @Test
    public void recordsInsertedBeforeAnImageKeepItPassthrough() throws IOException {
        final ByteArrayOutputStream to = new ByteArrayOutputStream();
        final MarkupBinaryWriter writer = new MarkupBinaryWriter(headers("16.7"), new YKOutputStream(to));
        writer.writeByte(9);
        writer.appendImage(0, "a.gif", new ImageResult("a.gif", 200, "image/gif", GIF, null, null), null);
        writer.insertRecord(1, "http://127.0.0.1/b.gif", 1);
        assertEquals(writer.getLength(), writer.getPosition());
        writer.insertResponse(1, "c.css", "text/css", new byte[2], null, null, 200, true);
        writer.finish();
        // The image bytes go out as the one raw segment
        final String yk = new String(to.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(yk.contains("\u0001\u0000\u0000\u0000\u0008GIF89a-a"));
    }

    @Test
    public void leavesOutImagesPastTheFetchTimeout() throws IOException {
        final String b = serve("/t/", "a.gif");
        System.setProperty("application.handler.html.images.FetchTimeout", "1");
        // A server that never answers
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            final String slow = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.gif";
            final long start = System.currentTimeMillis();
            assertEquals("images=2|p{<5 #0 " + b + "a.gif>img[181=a.gif]img[181=" + slow + "]}<6 #0 200 8B mac0>",
                detached(b, "<p><img src=\"a.gif\"><img src=\"" + slow + "\"></p>", headers("16.3")));
            assertTrue(System.currentTimeMillis() - start < 2500);
        }
    }
}
