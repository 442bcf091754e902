/*
 * Drives the vnd.rim.html Transcoder the way the gateway host does. A device HttpRequest carries
 * x-rim headers, an HttpResponse holds the origin page, and transcodeServer either rewrites that
 * response in place or streams it to the device's OutputStream. Results are checked through
 * response headers, the raw bytes written to the device and Markup.dump of the body. The cases
 * cover gateway 16.2 against 16.7, the streaming and logging switches, a device failing mid-write,
 * yk framing, session cookies and a transcoded request body.
 */
package net.rim.ippp.cache.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.protocol.http.content.transcoder.vnd.rim.html.Transcoder;
import net.rim.shared.device.storage.DeviceStorage;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;

/**
 * The HTML transcoder as the gateway host calls it.
 */
public class SlipStreamTranscoderTest {
    private static final String PAGE = "<p>Hi <b>you</b></p>";

    private static HttpRequest device(final String... headers) {
        final HttpRequest request = new HttpRequest();
        for (int i = 0; i < headers.length; i += 2) {
            request.putHeader(new HttpHeader(headers[i], headers[i + 1]));
        }
        return request;
    }

    private static HttpResponse serve(final HttpRequest device, final String page, final String type, final OutputStream to)
        throws Exception {
        // to stands for the device connection; tests of whole-body output pass null since nothing
        // is streamed.
        final HttpResponse response = new HttpResponse(200, to);
        response.putHeader(new HttpHeader("Content-Type", type));
        response.putHeader(new HttpHeader("Content-Length", Integer.toString(page.length())));
        response.setContent(page.getBytes());
        final Transcoder transcoder = new Transcoder();
        transcoder.setDeviceRequest(device);
        transcoder.setURL(new URL("http://127.0.0.1/page.html"));
        transcoder.transcodeServer(response);
        return response;
    }

    /**
     * @return the body after the headers the transcoder sent to the device
     */
    private static byte[] body(final ByteArrayOutputStream device) {
        // ISO-8859-1 maps each byte to one char and back, so binary markup survives the round
        // trip; the body begins after the first CRLF CRLF.
        final String all = new String(device.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        return all.substring(all.indexOf("\r\n\r\n") + 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void wholeResponseBelow163() throws Exception {
        final HttpResponse response = serve(device("x-rim-gw-properties", "16.2"), PAGE, "text/html", null);
        // On this path the transcoder replaces the content and rewrites Content-Type and
        // Content-Length to match the new body.
        assertEquals("application/vnd.rim.html", response.getHeader("Content-Type").getValue());
        assertEquals(Integer.toString(response.getContent().length), response.getHeader("Content-Length").getValue());
        // 16.2 is below 16.7, so dump must read string resources.
        assertEquals("images=0|p{\"Hi \"b{\"you\"}}", Markup.dump(response.getContent(), true));
        // with no device request as well
        assertEquals("images=0|p{\"Hi \"b{\"you\"}}", Markup.dump(serve(null, PAGE, "text/html", null).getContent(), true));

        // a body the engine cannot take stays as it was
        final HttpResponse bad = serve(device("x-rim-gw-properties", "16.2"), PAGE, "text/html; charset=bogus", null);
        assertEquals(PAGE, new String(bad.getContent()));
        assertEquals("text/html; charset=bogus", bad.getHeader("Content-Type").getValue());
    }

    @Test
    public void streamedFrom163() throws Exception {
        final ByteArrayOutputStream to = new ByteArrayOutputStream();
        final HttpResponse response = serve(device("x-rim-gw-properties", "16.7"), PAGE, "text/html", to);
        // At 16.7 the transcoder writes the status line, headers and body to the device stream
        // itself and marks the content sent; the head carries no Content-Length.
        assertTrue(response.isContentSent());
        final String head = new String(to.toByteArray()).split("\r\n\r\n")[0];
        assertTrue(head, head.startsWith("HTTP/1.1 200") && head.contains("Content-Type: application/vnd.rim.html"));
        assertFalse(head.contains("Content-Length"));
        assertEquals("images=0|p{\"Hi \"b{\"you\"}}", Markup.dump(body(to)));

        // With verbose HTTP logging the streamed body is also kept in the response, and it must
        // decode to the same markup as the bytes written.
        System.setProperty("application.handler.http.logging.verbose", "true");
        try {
            final ByteArrayOutputStream logged = new ByteArrayOutputStream();
            final byte[] kept = serve(device("x-rim-gw-properties", "16.7"), PAGE, "text/html", logged).getContent();
            assertEquals(Markup.dump(body(logged)), Markup.dump(kept));
        } finally {
            System.clearProperty("application.handler.http.logging.verbose");
        }
        // With streaming off, 16.7 takes the whole-response path: nothing is marked sent and the
        // content holds the transcoded body. Reusing to does no harm, since its bytes are not
        // checked here.
        System.setProperty("application.handler.http.streaming", "false");
        try {
            final HttpResponse whole = serve(device("x-rim-gw-properties", "16.7"), PAGE, "text/html", to);
            assertFalse(whole.isContentSent());
            assertEquals("images=0|p{\"Hi \"b{\"you\"}}", Markup.dump(whole.getContent()));
        } finally {
            System.clearProperty("application.handler.http.streaming");
        }
    }

    @Test
    public void deviceGoneMidStreamEndsQuietly() throws Exception {
        // The first array write succeeds because writes is 0 before the increment; every later
        // array write, like any single-byte write, throws.
        final OutputStream failing = new OutputStream() {
            private int writes;

            public void write(final int b) throws IOException {
                throw new IOException("gone");
            }

            public void write(final byte[] b, final int off, final int len) throws IOException {
                if (this.writes++ > 0) {
                    throw new IOException("gone");
                }
            }
        };
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log));
        try {
            // The failure ends the transcode with content not marked sent and no exception trace
            // reaching stderr.
            assertFalse(serve(device("x-rim-gw-properties", "16.7"), PAGE, "text/html", failing).isContentSent());
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
    }

    @Test
    public void ykCompressionWithPassthroughRecords() throws Exception {
        final String image = Markup.serve("/yk.png", "image/png", new byte[] {1, 2, 3, 4});
        final String page = "<img src=" + image + "><p>" + "Hello again and again. ".repeat(20) + "</p>";
        final String[] accept = {"x-rim-gw-properties", "16.7"};
        final ByteArrayOutputStream to = new ByteArrayOutputStream();
        final HttpResponse response = serve(device(accept[0], accept[1], "x-rim-accept-encoding", "yk;v=1;m=16"), page, "text/html", to);
        assertEquals("yk-mixed", response.getHeader("x-rim-transfer-encoding").getValue());
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        final DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body(to)));
        String kinds = "";
        // Each frame is a kind byte, a four-byte big-endian length (readInt) and the payload. Kind
        // 0 is zlib-deflated and inflated here, other kinds are copied unchanged, and the pieces
        // are joined in order.
        while (in.available() > 0) {
            final int kind = in.readUnsignedByte();
            final byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            kinds += kind;
            plain.write(kind == 0 ? new InflaterInputStream(new java.io.ByteArrayInputStream(payload)).readAllBytes() : payload);
        }
        // kinds joins single-digit kinds, so "010" requires an uncompressed frame between two
        // compressed ones.
        assertTrue(kinds, kinds.contains("010"));
        final ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
        serve(device(accept), page, "text/html", uncompressed);
        // Once decompressed and joined, the framed stream must match what a device without yk
        // receives.
        assertEquals(Markup.dump(body(uncompressed)), Markup.dump(plain.toByteArray()));

        // a codec version the codec refuses: no compression
        final HttpResponse refused = serve(device(accept[0], accept[1], "x-rim-accept-encoding", "yk;v=2"), PAGE,
            "text/html", new ByteArrayOutputStream());
        assertNull(refused.getHeader("x-rim-transfer-encoding"));
    }

    @Test
    public void sessionsAndCookies() throws Exception {
        final String[] ids = {"x-rim-gw-properties", "16.2", "x-rim-deviceid", "2100000a", "x-rim-bsm-id", "bsm1"};
        HttpResponse response = serve(device(ids), PAGE, "text/html", null);
        // Before session services start, the transcoder reports none in x-rim-bsm-session.
        assertEquals("none", response.getHeader("x-rim-bsm-session").getValue());

        ServiceSession.getInstance().configure(20);
        ServiceSession.getInstance().start();
        try {
            response = new HttpResponse(200, null);
            response.putHeader(new HttpHeader("Content-Type", "text/html"));
            response.putHeader(new HttpHeader("Set-Cookie", "a=1"));
            response.putHeader(new HttpHeader("Set-Cookie", "b=2"));
            response.setContent(PAGE.getBytes());
            final Transcoder transcoder = new Transcoder();
            transcoder.setDeviceRequest(device(ids));
            transcoder.transcodeServer(response);
            // With sessions running the header is omitted, and the session for device 2100000a and
            // BSM bsm1 stores both cookies joined by a comma and space under x-rim-set-cookie.
            assertNull(response.getHeader("x-rim-bsm-session"));
            assertEquals("a=1, b=2", SessionIdResolver.resolve("2100000a", "bsm1").getCookie("x-rim-set-cookie"));
        } finally {
            ServiceSession.getInstance().stop();
        }
    }

    @Test
    public void requestBodyWithStoredDeviceRecords() throws Exception {
        final String base = Markup.serve("/req/a.png", "image/png", new byte[] {1, 2, 3});
        // The request carries no x-rim-gw-properties, so the version comes from the 16.8 stored
        // for this device.
        DeviceStorage.getDeviceStorageFor("2100000b").put("GWProperties", "16.8");
        final HttpRequest request = device("Content-Type", "text/html", "x-rim-deviceid", "2100000b",
            "content-location", base.replace("a.png", "page.html"));
        request.setContent("<img src=a.png width=5>".getBytes());
        final Transcoder transcoder = new Transcoder();
        // A request is transcoded like a response; its content and Content-Type are replaced in
        // place, with content-location giving the base that resolves a.png.
        transcoder.transcodeServer(request);
        assertEquals("application/vnd.rim.html", request.getHeader("Content-Type").getValue());
        // One image is counted: a 5 record places image #0 at its absolute URL, the img element
        // keeps its two attributes, and a 6 record appends image #0's 3 bytes with 200.
        assertEquals("images=1|<5 #0 " + base + ">img[181=a.png,198=#5]<6 #0 200 3B mac0>", Markup.dump(request.getContent()));
        assertEquals("text/html, text/plain, application/xhtml+xml, application/vnd.wap.xhtml+xml",
            transcoder.getMapOfOutputToAcceptLine().get("application/vnd.rim.html"));
    }
}
