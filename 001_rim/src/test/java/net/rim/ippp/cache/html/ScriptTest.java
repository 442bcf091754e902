/*
 * Checks how HtmlTranscodeEngine treats script elements by comparing the Markup.dump text of its
 * output plus whatever it logged to stderr. Each test varies the Accept line, gateway version,
 * page charset or the two javascript system properties. The properties are cleared after every
 * test so that defaults return. Session services run for the whole class because scripts a device
 * session already holds are looked up through SessionIdResolver with the device and BSM ids that
 * run sends.
 */
package net.rim.ippp.cache.html;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.rim.ecmascript.compiler.Compiler;
import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.CachedResource;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;

/**
 * Scripts in transcoded pages: kept or dropped, fetched, skipped, compiled or pretty-printed.
 */
public class ScriptTest {
    private static final String JS = "text/html,application/x-javascript";
    private static final String USE_COMPILER = "application.handler.html.javascript.UseCompiler";
    private static final String USE_PRETTY = "application.handler.html.javascript.UsePrettyPrinter";

    @BeforeClass
    public static void startSessions() {
        ServiceSession.getInstance().start();
    }

    @AfterClass
    public static void stopSessions() {
        ServiceSession.getInstance().stop();
    }

    @After
    public void clearProperties() {
        System.clearProperty(USE_COMPILER);
        System.clearProperty(USE_PRETTY);
    }

    /**
     * Transcodes page (in charset) for device "dev" of gateway gw accepting accept.
     *
     * @return the dump followed by what was logged
     */
    private static String run(final String gw, final String accept, final String charset, final String page)
            throws Exception {
        // The page's own URL is on the Markup server, so relative script sources such as e.js
        // resolve to files served there; the page path itself answers 404.
        final URL url = new URL(Markup.serve("/page.html", "404", new byte[0]));
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        // stderr is captured because the transcoder's summary lines (SENT JS, SKIPPED JS) are
        // asserted; finally restores it even when transcoding throws.
        System.setErr(new PrintStream(log, true));
        try {
            final byte[] out = HtmlTranscodeEngine.transcode("text/html", charset, page.getBytes(charset),
                Markup.headers("accept", accept, "x-rim-gw-properties", gw, "x-rim-deviceid", "dev",
                    "x-rim-bsm-id", "bsm"), url);
            // Gateway 16.1 is below 16.7, so its strings carry resources that dump must skip.
            return Markup.dump(out, gw.equals("16.1")) + log;
        } finally {
            System.setErr(err);
        }
    }

    private static String run(final String accept, final String page) throws Exception {
        return run("16.7", accept, "ISO-8859-1", page);
    }

    @Test
    public void scriptsKeptOnlyWhenAcceptedAndNoscriptSkipped() throws Exception {
        final String page = "<body><script>var x=1</script><noscript>ns</noscript><b>t</b></body>";
        // Without javascript in Accept the script is dropped and the noscript text is kept inline;
        // with it the script stays, pretty printed, and the noscript element disappears.
        assertTrue(run("text/html", page).contains("body{\"ns\"b{\"t\"}}"));
        assertTrue(run(JS, page).contains("body{script{\"var x = 1; \"}b{\"t\"}}"));
    }

    @Test
    public void srcScriptFetchedInItsCharsetElseThePages() throws Exception {
        Markup.serve("/e.js", "application/x-javascript", "s='\u00e9'".getBytes("UTF-8"));
        // e.js holds the UTF-8 bytes for é. Without a charset attribute the page's UTF-8 decodes
        // them to one character (\xe9) and replaces the inline old(); charset=iso-8859-1 reads the
        // same two bytes as two characters.
        final String out = run("16.7", JS, "UTF-8",
            "<script src=e.js>old()</script><script src=e.js charset=iso-8859-1></script>");
        assertTrue(out, out.contains("script{\"s = '\\xe9'; \"}script[97=iso-8859-1]{\"s = '\\xc3\\xa9'; \"}"));
    }

    @Test
    public void scriptHeldFreshBySessionSkippedAndKept() throws Exception {
        final String url = Markup.serve("/held.js", "application/x-javascript", "fetched()".getBytes());
        // The session for dev/bsm holds this URL with size 2048, so the script is neither fetched
        // nor inlined, and the log reports it skipped as 2.0K.
        SessionIdResolver.resolve("dev", "bsm").putResource(url, new CachedResource(new byte[] {1}, 2048, false));
        final String out = run(JS, "<script src=held.js>inline()</script>");
        assertTrue(out, out.contains("script[181=held.js]{}"));
        assertFalse(out.contains("fetched") || out.contains("inline"));
        assertTrue(out.contains("SKIPPED JS 1 total size 2.0K, SENT JS 0"));
    }

    @Test
    public void languageSelectsOrDropsScripts() throws Exception {
        // VBScript is dropped entirely; the other languages are kept along with their language
        // attribute.
        final String out = run(JS, "<script language=VBScript>msgbox</script><script language=LiveScript>a==b</script>"
            + "<script language=javascript1.2>a==b</script><script language=javascript1.3>a==b</script>");
        // Rhino reads == as === at language 120 only
        assertTrue(out, out.startsWith("images=0|script[133=LiveScript]{\"a == b; \"}"
            + "script[133=javascript1.2]{\"a === b; \"}script[133=javascript1.3]{\"a == b; \"}[4]"));
    }

    @Test
    public void scriptsCompiledToResources() throws Exception {
        final String ext = Markup.serve("/c.js", "application/x-javascript", "function f(a){return a+1}".getBytes());
        final String old = Markup.serve("/n.js", "304", new byte[0]);
        // Declaring the current compiler major version lets the device take compiled scripts.
        final String jsc = JS + ",application/vnd.rim.jscriptc;v=" + Compiler.getMajorVersion() + "-0-0";
        // Expected output: the inline script becomes a record named InternedData0, and c.js
        // becomes a record under its URL with a non-empty body. n.js, answered 304, becomes a
        // record with 304 and no bytes. Each script element only points at its record, and the
        // script that fails to parse is left empty.
        final String out = run("16.1", jsc, "ISO-8859-1", "<script>var x=1</script><script src=c.js></script>"
            + "<script src=n.js></script><script>var=;</script>");
        final String type = " application/vnd.rim.jscriptc ";
        assertTrue(out, out.matches("images=0\\|<2 InternedData0" + type + "200 [1-9]\\d*B mac0>"
            + "script\\[181=InternedData0\\]\\{\\}<2 " + ext + type + "200 [1-9]\\d*B mac20>"
            + "script\\[181=" + ext + "\\]\\{\\}<2 " + old + type + "304 0B mac20>"
            + "script\\[181=" + old + "\\]\\{\\}script\\{\\}(?s).*SENT JS 1, UPDATED JS 1,.*"));
        System.setProperty(USE_COMPILER, "false");
        assertTrue(run("16.1", jsc, "ISO-8859-1", "<script>var x=1</script>")
            .startsWith("images=0|script{\"var x = 1; \"}"));
    }

    @Test
    public void scriptsPrettyPrintedOrLeft() throws Exception {
        final String page = "<script>var x=1;if(x){x++}</script><script>var=;</script>";
        final String pretty = "images=0|script{\"var x = 1; if (x) { x++; } \"}script{}[4]";
        assertTrue(run(JS, page).startsWith(pretty));
        // Accepting only a compiler version one above the current major leaves scripts pretty
        // printed rather than compiled.
        assertTrue(run(JS + ",application/vnd.rim.jscriptc;v=" + (Compiler.getMajorVersion() + 1) + "-0-0", page)
            .startsWith(pretty));
        System.setProperty(USE_PRETTY, "false");
        // With UsePrettyPrinter false, scripts keep their source text, including the one that does
        // not parse.
        assertTrue(run(JS, page).startsWith("images=0|script{\"var x=1;if(x){x++}\"}script{\"var=;\"}[4]"));
    }
}
