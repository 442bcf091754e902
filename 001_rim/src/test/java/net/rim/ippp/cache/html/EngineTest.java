/*
 * Tests the HTML transcoder both in-process and through its command line. The in-process tests
 * call HtmlTranscodeEngine.transcode with the page bytes, a header table naming the device
 * version, and the fixed page URL. They then compare Markup.dump's text rendering of the binary
 * result. The command-line test runs the transcoder's main in a child JVM and checks what it
 * printed and the file it wrote.
 */
package net.rim.ippp.cache.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line transcoder and the markup rules of the engine.
 */
public class EngineTest {
    private static final URL PAGE = url("http://127.0.0.1/");

    private static URL url(final String s) {
        try {
            return new URL(s);
        } catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The page is encoded as ISO-8859-1, so each char up to 0xFF becomes one byte, and é reaches
     * the engine as a single byte.
     */
    private static String html(final String version, final String page) throws Exception {
        return Markup.dump(HtmlTranscodeEngine.transcode("text/html", page.getBytes("ISO-8859-1"),
            Markup.headers("x-rim-gw-properties", version), PAGE));
    }

    /**
     * Runs the transcoder's main in a child JVM (it ends with System.exit) and returns what it printed.
     */
    private static String main(final String input, final File output, final String stdin) throws Exception {
        // The child reuses this JVM's class path and library path, so it loads the same transcoder
        // classes as the in-process tests.
        final ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
            "net.rim.protocol.http.content.transcoder.vnd.rim.html.Transcoder", input, output.getPath(), "2");
        final Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin after writing gives the "-" input an end of stream; without it, a child
        // reading standard input would wait forever.
        p.getOutputStream().write(stdin.getBytes());
        p.getOutputStream().close();
        // All of stdout is read before waitFor, so a child that fills the pipe cannot block while
        // this side waits for it to exit.
        final String printed = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return printed;
    }

    @Test
    public void commandLineTranscodesFileStdinAndUrl() throws Exception {
        final File page = File.createTempFile("page", ".html");
        final File out = File.createTempFile("page", ".bin");
        Files.write(page.toPath(), "<p>Hi <b>there</b></p>".getBytes());
        assertTrue(main(page.getPath(), out, "").startsWith("  " + page.getPath() + "\tSucceed\t"));
        assertEquals("images=0|p{\"Hi \"b{\"there\"}}", Markup.dump(Files.readAllBytes(out.toPath())));

        assertTrue(main("-", out, "<i>in</i>").contains("-\tSucceed"));
        assertEquals("images=0|i{\"in\"}", Markup.dump(Files.readAllBytes(out.toPath())));

        final String served = Markup.serve("/main.html", "text/html", "<u>web</u>".getBytes());
        assertTrue(main(served, out, "").contains("Succeed"));
        assertEquals("images=0|u{\"web\"}", Markup.dump(Files.readAllBytes(out.toPath())));

        // The output file is deleted first, so the exists check below shows that a failed fetch
        // writes no file at all.
        out.delete();
        assertEquals("Error: 404 Not Found", main(Markup.serve("/gone.html", "404", new byte[0]), out, "").trim());
        assertFalse(out.exists());
    }

    @Test
    public void prologueRecordsAndPatchedSlotsByHand() throws Exception {
        final byte[] out = HtmlTranscodeEngine.transcode("text/html", "<p>Hi</p>".getBytes(),
            Markup.headers("x-rim-gw-properties", "16.7"), PAGE);
        // mode -1, page position 25, no images; p with children, string 0 "Hi", text 0, close
        assertArrayEquals(new byte[] {(byte) 0x8f, -1, -1, -1, 0x7f, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
            25, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 68, 2, 1, 4, 2, 'H', 'i', 2, 0, 0}, out);
    }

    @Test
    public void nestingAndImpliedCloses() throws Exception {
        // an end tag closes what opened inside it, a block closes an open p, cells get an implied row
        assertEquals("images=0|body{p{\"a\"}div{\"b\"span{\"c\"}}\"d\"table{tr{td{\"e\"}td{\"f\"}}tr{th{\"g\"}}}}",
            html("16.7", "<body><p>a<div>b<span>c</div>d<table><td>e<td>f<tr><th>g</table></body>"));
        // unknown tags and comments are dropped, empty elements have no children
        assertEquals("images=0|p{\"x\"br\"y\"}", html("16.7", "<p><blink>x<!-- c --></blink><br>y</p>"));
    }

    @Test
    public void attributesAndPackedValues() throws Exception {
        final String page = "<body bgcolor=red text=\"#0f0\" width=300><a href=x foo=bar nohref title=\u00e4>l</a></body>";
        // Attribute keys are MarkupCodes attribute codes. For bgcolor, index 11 plus base 80 gives
        // 91. Version 16.8 packs colour and number values: red becomes #ff0000, "#0f0" expands to
        // 0x00ff00 (shown as #ff00), and 300 is 0x12c. The unknown foo keeps its name, and nohref
        // has no value.
        assertEquals("images=0|body[91=#ff0000,188=#ff00,198=#12c]{a[125=x,foo=bar,143,189=\u00e4]{\"l\"}}", html("16.8", page));
        assertEquals("images=0|body[91=red,188=#0f0,198=300]{a[125=x,foo=bar,143,189=\u00e4]{\"l\"}}", html("16.7", page));
    }

    @Test
    public void textEntitiesTitleAndTextarea() throws Exception {
        // In the p, the leading spaces and "\n\t " each collapse to one space, and &#65; decodes
        // to A. The CRLF right after the textarea start tag is dropped.
        assertEquals("images=0|p{\"x & <y> A\u00e9 z w\"}title{\"T &t\"}textarea{\"a & b\"}",
            html("16.7", "<p>  x &amp; &lt;y&gt; &#65;&eacute; z\n\t w</p><title>T &amp;t</title><textarea>\r\na &amp; b</textarea>"));
        // text/plain is one text, taken as it is
        assertEquals("images=0|\"<b>x</b> &amp;\"", Markup.dump(HtmlTranscodeEngine.transcode("text/plain",
            "<b>x</b> &amp;".getBytes(), Markup.headers("x-rim-gw-properties", "16.7"), PAGE)));
    }

    @Test
    public void charsetRestartAndBaseHref() throws Exception {
        // The bytes are UTF-8, but only the meta element names that charset. The é and € can come
        // out as two characters only if the engine decodes the text after the meta as UTF-8.
        final byte[] page = ("<meta http-equiv=Content-Type content='text/html; charset=utf-8'>"
            + "<base href=http://127.0.0.1/dir/><p>\u00e9\u20ac</p>").getBytes("UTF-8");
        final String out = Markup.dump(HtmlTranscodeEngine.transcode("text/html", page,
            Markup.headers("x-rim-gw-properties", "16.7"), PAGE));
        assertTrue(out, out.endsWith("p{\"\u00e9\u20ac\"}"));
        assertTrue(out, out.startsWith("images=0|meta[128=Content-Type,110=text/html; charset=utf-8]"));
    }

    @Test
    public void compressedStringsReadBack() throws Exception {
        // The property is cleared in finally, so later tests run with the default setting even if
        // an assertion fails.
        System.setProperty("application.handler.html.compression.CompressStrings", "true");
        try {
            final byte[] out = HtmlTranscodeEngine.transcode("text/html",
                "<p>abcabcabcabc</p><p>abcabc</p>".getBytes(), Markup.headers("x-rim-gw-properties", "16.5"), PAGE);
            assertEquals(2, out[0]);
            // ImageTest passes true to dump for versions 16.0 to 16.6; this test uses 16.5.
            assertEquals("images=0|p{\"abcabcabcabc\"}p{\"abcabc\"}", Markup.dump(out, true));
        } finally {
            System.clearProperty("application.handler.html.compression.CompressStrings");
        }
    }
}
