package net.rim.ippp.cache.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.CachedResource;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;

/**
 * Stylesheets in transcoded pages: inline and linked, text and binary forms, @import, media and title filters.
 */
public class StylesheetTest {
    private static final String CSS = "text/html,text/css";
    private static final String PRETTY = "application.handler.html.css.UsePrettyPrinter";
    private static final String[] SESSION = {"x-rim-deviceid", "dev", "x-rim-bsm-id", "bsm"};
    private static final String STYLE = "<style>@import url(i.css); H1 {color : green}</style>";
    private static final String LINK = "<link rel=stylesheet href=s.css>";
    private static String imp;
    private static String sheet;

    @BeforeClass
    public static void serveSheets() throws Exception {
        ServiceSession.getInstance().start();
        imp = Markup.serve("/i.css", "text/css", "em { color: red }".getBytes());
        sheet = Markup.serve("/s.css", "text/plain", "@import \"i.css\";\nP{COLOR:blue;margin:0}".getBytes());
    }

    @AfterClass
    public static void stopSessions() {
        ServiceSession.getInstance().stop();
    }

    @After
    public void clearProperties() {
        System.clearProperty(PRETTY);
    }

    /**
     * Transcodes page for gateway gw accepting accept, with more device headers.
     *
     * @return the dump, then the raw stream as ISO-8859-1, then what was logged
     */
    private static String run(final String gw, final String accept, final String page, final String... more)
            throws Exception {
        final URL url = new URL(Markup.serve("/page.html", "404", new byte[0]));
        final Hashtable headers = Markup.headers(more);
        headers.put("accept", accept);
        headers.put("x-rim-gw-properties", gw);
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            final byte[] out = HtmlTranscodeEngine.transcode("text/html", page.getBytes(), headers, url);
            return Markup.dump(out) + "\n" + new String(out, "ISO-8859-1") + log;
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void styleTextStandardizedImportsInlinedOrLoaded() throws Exception {
        assertTrue(run("16.7", CSS, STYLE).startsWith("images=0|style{\"em { color: red; } H1 { color: green; }\"}"));
        final String out = run("16.8", CSS, STYLE);
        assertTrue(out, out.startsWith("images=0|<2 " + imp + " 200 18B mac0>style{\"@import url(\"" + imp
            + "\"); H1 { color: green; }\"}\n"));
        assertTrue(out.contains("SENT CSS 1,"));
    }

    @Test
    public void styleDroppedWithoutTextCss() throws Exception {
        assertTrue(run("16.8", "text/html", STYLE + "<p>x").startsWith("images=0|p\"x\"\n"));
    }

    @Test
    public void linkBelow168BecomesStyleWithSheetText() throws Exception {
        final String out = run("16.7", CSS, "<link rel=stylesheet href=s.css type=text/css media=all title=T>");
        // The element keeps type, media and title; the sheet's import is inlined
        assertTrue(out, out.matches("(?s)images=0\\|style\\[190=text/css,139=all,189=T\\]\\{"
            + "\"em \\{ color: red; \\} P \\{ COLOR: blue; margin: 0; \\}\".*"));
        assertFalse(out.contains("stylesheet"));
    }

    @Test
    public void linkFrom168LoadedAsResponseWithMac() throws Exception {
        final String out = run("16.8", CSS, LINK, SESSION);
        final String text = "@import url(\"" + imp + "\");\nP { COLOR: blue; margin: 0; }";
        final String size = Integer.toString(text.length());
        assertTrue(out, out.startsWith("images=0|<2 " + sheet + " 200 " + size + "B mac20><2 " + imp
            + " 200 18B mac20>link[169=stylesheet,125=s.css]\n"));
        // The server's text/plain and length are replaced
        assertTrue(out.contains(text));
        assertTrue(out.contains("\u000cContent-Type\u0008text/css\u000eContent-Length\u0002" + size));
        assertFalse(out.contains("text/plain") || out.contains("Content-length"));
    }

    @Test
    public void binaryCssInsertedAsInternedDataAndLinkedSheets() throws Exception {
        final String out = run("16.8", CSS + ",application/vnd.rim.css", STYLE + LINK);
        assertTrue(out, out.startsWith("images=0|<2 InternedData0 200 18B mac0><2 " + imp + " 200 16B mac0>"
            + "style[190=application/vnd.rim.css,181=InternedData0]{}<2 " + sheet + " 200 26B mac0><2 " + imp
            + " 200 16B mac0>link[169=stylesheet,125=s.css]\n"));
        // Rule count, selector, declaration count, then property, value and important flag
        assertTrue(out.contains("\u0001\u0002H1\u0001\u0005color\u0005green\u0000"));
        assertTrue(out.contains("\u0001\u0001P\u0002\u0005COLOR\u0004blue\u0000\u0006margin\u00010\u0000"));
        assertTrue(out.contains("\u0017application/vnd.rim.css\u000eContent-Length\u000226"));
    }

    @Test
    public void prettyPrinterOffLeavesText() throws Exception {
        System.setProperty(PRETTY, "false");
        final String out = run("16.7", CSS, STYLE + LINK);
        assertTrue(out, out.matches("(?s)images=0\\|style\\{\"@import url\\(i.css\\); H1 \\{color : green\\}\"\\}"
            + "style\\{\"@import \"i.css\"; P\\{COLOR:blue;margin:0\\}\".*"));
    }

    @Test
    public void matchesStyleByTypeMediaAndTitle() throws Exception {
        final String out = run("16.7", "text/html,text/css;media=screen;media=handheld;default=print",
            "<style type=text/javascript>a{x:1}</style><style type=TEXT/CSS media=all>b{x:1}</style>"
            + "<style media=\"print, Handheld and (color)\">c{x:1}</style><style media=print>d{x:1}</style>"
            + "<style>e{x:1}</style><style media=screen>@media print{p{x:1}} @media tv, Screen{s{x:1}}</style>"
            + "<style title=A media=screen>f{x:1}</style><style title=B media=screen>g{x:1}</style>"
            + "<meta http-equiv=default-style content=B><style title=A media=screen>h{x:1}</style>"
            + "<style title=B media=screen>i{x:1}</style>");
        assertTrue(out, out.startsWith("images=0|style[190=TEXT/CSS,139=all]{\"b { x: 1; }\"}"
            + "style[139=print, Handheld and (color)]{\"c { x: 1; }\"}style[139=screen]{\"s { x: 1; }\"}"
            + "style[189=A,139=screen]{\"f { x: 1; }\"}meta[128=default-style,110=B]"
            + "style[189=B,139=screen]{\"i { x: 1; }\"}\n"));
    }

    @Test
    public void loadStylesheetSkipsHeldAndUpdatesUnchanged() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/e.css", x -> {
            final boolean same = "\"1\"".equals(x.getRequestHeaders().getFirst("If-None-Match"));
            final byte[] body = ("@import \"" + imp + "\"; p{x:1}").getBytes();
            x.getResponseHeaders().add("ETag", "\"1\"");
            x.sendResponseHeaders(same ? 304 : 200, same ? -1 : body.length);
            x.getResponseBody().write(same ? new byte[0] : body);
            x.close();
        });
        server.start();
        try {
            final String e = "http://127.0.0.1:" + server.getAddress().getPort() + "/e.css";
            final String page = "<link rel=stylesheet href=" + e + ">";
            // Fetched again unchanged: the empty record with headers and MAC, then the imports of the sheet loaded in full
            String out = run("16.8", CSS, page + page, SESSION);
            assertTrue(out, out.startsWith("images=0|<2 " + e + " 200 "));
            assertTrue(out, out.contains("<2 " + e + " 304 0B mac20><2 " + imp + " 200 18B mac20>link"));
            assertTrue(out, out.contains("SENT CSS 3, UPDATED CSS 1"));
            // Held fresh by the session: only its imports are sent
            final String held = Markup.serve("/held.css", "text/css", "@import \"i.css\"; p{x:1}".getBytes());
            SessionIdResolver.resolve("dev", "bsm").putResource(held, new CachedResource(new byte[] {1}, 2048, false));
            out = run("16.8", CSS, "<link rel=stylesheet href=held.css>", SESSION);
            assertTrue(out, out.startsWith("images=0|<2 " + imp + " 200 18B mac20>link"));
            assertTrue(out.contains("SKIPPED CSS 1 total size 2.0K, SENT CSS 1, UPDATED CSS 0"));
            // A sheet importing itself is loaded at most 100 times
            Markup.serve("/loop.css", "text/css", "@import \"loop.css\";".getBytes());
            out = run("16.8", CSS, "<link rel=stylesheet href=loop.css>");
            assertEquals(out, 100, out.split("<2 ").length - 1);
            assertTrue(out.contains("SENT CSS 100,"));
        } finally {
            server.stop(0);
        }
    }
}
