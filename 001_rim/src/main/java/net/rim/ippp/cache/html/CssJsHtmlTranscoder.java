/*
 * Converts a stream of scanned HTML tokens into the binary markup written to output: handleTag
 * receives each start tag, processTag each end tag, and handleText each text run. A start tag that
 * has a body is written provisionally and its output position is recorded in textBuffer. markTag
 * later sets a flag bit at that position when the element is closed, either by its end tag or
 * implicitly by the formatting and table trackers. Stylesheets and scripts are fetched,
 * transformed, inlined or inserted as separate responses, and resources the session already holds
 * fresh are skipped. The whitespace state, the two close-tracking stacks, defaultStyle and
 * internedCount carry over between calls, so tags must arrive in document order.
 */
package net.rim.ippp.cache.html;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.ecmascript.compiler.CompileError;
import net.rim.ippp.platform.core.service.protocol.http.handler.css.BinaryCssTransformer;
import net.rim.ippp.platform.core.service.protocol.http.handler.css.CssTransformer;
import net.rim.ippp.platform.core.service.protocol.http.handler.css.TextCssTransformer;
import net.rim.ippp.platform.core.service.protocol.http.handler.text.CharsetMismatchException;
import net.rim.ippp.platform.core.service.protocol.http.handler.text.ContentScanner;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.ImageResolver;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.MarkupCodes;
import net.rim.ippp.platform.core.service.protocol.http.handler.text.TextRun;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.CachedResource;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.HttpContentTranscodersList;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.MediaType;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.MediaTypesOrderedList;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;

/**
 * Fields used here but not declared here, such as output, textBuffer, currentTag, charReader,
 * fetcher, encoding and the cssAccepted, javascript and trusted flags, are inherited from
 * HtmlRewriter.
 */
final public class CssJsHtmlTranscoder extends HtmlRewriter {

    // Entry points
    public CssJsHtmlTranscoder(MarkupBinaryWriter output, ImageResolver imageResolver, HttpFetcher fetcher, Hashtable httpHeaders, boolean enabled,
            String baseUrl, AcceptLineProvider acceptLines, int version, int countOffset, boolean trusted) {
        // All arguments go to HtmlRewriter unchanged, and the fields below are set only after that
        // call returns.
        super(output, imageResolver, fetcher, httpHeaders, enabled, baseUrl, acceptLines, version, countOffset, trusted);

        this.textState = new TextRun();
        // The default style is carried over from the headers only when CSS is enabled.
        if(cssAccepted) {
            // The header value must be a String or null, or the cast throws ClassCastException; a
            // null lets matchesStyle adopt the first titled stylesheet as the default.
            this.defaultStyle = (String) httpHeaders.get("default-style");
        }

        // formattingStack holds IntCell levels for implied closes of formatting elements, and
        // pendingTags holds one IntStack per open code 84 element for implied closes of its
        // children.
        this.formattingStack = new Stack();
        this.pendingTags = new Stack();
    }

    // Text encoding
    private boolean startOfText = true;

    /**
     * Trusted input is decoded through charReader, with whitespace managed across calls. Untrusted
     * input is copied unchanged and only scanned for characters above 0xFF, which makes writeText
     * pick the wide encoding.
     */
    public void handleText(char[] source, int offset, int length) {
        if(trusted) {
            try {
                // An IOException from decoding is discarded, so the run continues with whatever
                // text charReader holds afterwards.
                this.charReader.decode(source, offset, length);
            }
            catch(IOException ignore) {
            }
            TextRun state = this.charReader.getText();
            // At the start of a run, leading whitespace is dropped and any held space is
            // discarded, so "  Hi" after a block tag becomes "Hi" with no separating space.
            if(this.startOfText) {
                // Swallow leading spaces
                state.trimLeading();
                if(state.length() > 0) {
                    // startOfText stays true while the trimmed chunks are empty, so consecutive
                    // whitespace-only chunks are all swallowed.
                    this.startOfText = false;
                }
                this.pendingSpace = null;
            }
            else {
                // A held space is emitted only now, once more text is known to follow, and it is
                // written before this chunk to keep the order.
                if(this.pendingSpace != null) {
                    this.writeText(this.pendingSpace, false);
                    this.pendingSpace = null;
                }
                state.normalize();
            }

            char[] text = state.toChars();
            // A chunk that comes out as exactly one space is held back rather than written. For
            // example, "Hello", then " ", then a block tag writes only "Hello"; if "world" follows
            // instead, the space is written just before it.
            if(text.length == 1 && text[0] == ' ') {
                this.pendingSpace = text;
            }
            else {
                this.writeText(text, state.hasWideChars());
            }
        }
        else {
            // Re-encode string
            boolean hasNonLatin1 = false;
            char[] buffer = new char[length];
            int j = 0;
            int limit = offset + length;
            for(int i = offset; i < limit; i++) {
                // Characters up to 0xFF fit Latin-1: 0xE9 leaves the flag false, while 0x20AC sets
                // it and writeText then selects the wide encoding.
                if(source[i] > 0xff) {
                    hasNonLatin1 = true;
                }
                buffer[j++] = source[i];
            }

            this.writeText(buffer, hasNonLatin1);
        }
    }

    /**
     * Holds a single space that handleText keeps back until it knows more text follows; null when
     * nothing is held.
     */
    private char[] pendingSpace;
    /**
     * Counts loadStylesheet calls, nested imports included; the guard there stops fetching after
     * the 100th.
     */
    private int stylesheetLoads;
    /**
     * Suffix for the generated "InternedData" names, shared by inline styles and inline scripts,
     * so each inserted response gets a distinct name such as InternedData0, then InternedData1.
     */
    private int internedCount;

    /**
     * Decides whether the tag in currentTag is written, dropped or rewritten, and may consume its
     * body from in through scanner. A tag still marked fresh at the end is dropped, so each case
     * must call markStale to keep its tag, and codes not listed in the switch are dropped. Text
     * that replaces the body is written after the start tag, so it sits inside the element.
     */
    public void handleTag(ContentScanner scanner, Reader in, boolean hasBody) throws CharsetMismatchException, IOException {
        boolean forceText = false;
        int code = this.currentTag.getCode();
        // Here fresh means not to be written; every branch that keeps the tag flips this back with
        // markStale.
        this.currentTag.markFresh();
        String replacementText = null;
        boolean replacementWide = false;

        // Cancel pending spaces
        if(isBlockTag(code)) {
            // Block tags begin a new run, so leading whitespace is dropped; code 71 instead only
            // discards a held space and keeps the current run going.
            if(code != 71) {
                this.startOfText = true;
            }
            else {
                this.pendingSpace = null;
            }

            // An open code 68 element is validated at the next block tag, which acts as its
            // implied close when no end tag arrived first.
            if(this.inNoscript) {
                this.markTag(68);
                this.inNoscript = false;
            }
        }

        switch(code) {
        // Tags that start a new text run
        case 12:
        case 17:
        case 18:
        case 45:
        case 47:
        case 53:
            this.startOfText = true;
            // Fall through
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
        case 30:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 46:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 54:
        case 55:
        case 56:
        case 59:
        case 62:
        case 69:
        case 71:
        case 72:
        case 73:
        case 74:
        case 77:
        case 78:
        case 79:
        case 80:
        case 82:
        case 83:
        case 85:
        case 88:
        case 90:
        case 93:
        case 94:
        case 96:
        case 97:
        case 98:
            // These tags are written unchanged; the codes before the fall-through also restart the
            // whitespace run.
            this.currentTag.markStale();
            break;

        // Formatting pairs
        case 26:
        case 29:
        case 31:
        case 32:
        case 57:
        case 60:
        case 65:
        case 66:
        case 67:
        case 76:
        case 95:
            // Formatting tags are tracked before being written, so an unclosed earlier element of
            // the same level can be closed implicitly.
            this.openFormatting(code);
            this.currentTag.markStale();
            break;

        // Table structure
        case 84:
        case 86:
        case 89:
        case 92:
            // Table-structure tags may validate earlier pending entries or insert an implied row
            // record before this tag is written.
            this.openPending(code);
            this.currentTag.markStale();
            this.startOfText = true;
            break;

        // Tags in this branch are written as they stand unless they qualify as stylesheets. Those
        // are then dropped, loaded as separate responses, or converted into an inline style
        // element.
        case 58:
            this.startOfText = true;

            // Only stylesheet links are processed; other links are kept as they are.
            this.currentTag.markStale();

            // With CSS not accepted, the tag stays stale and is written unchanged.
            if(!this.cssAccepted) {
                break;
            }

            HtmlAttribute relAttr = this.currentTag.findAttribute(169);
            if(relAttr == null) {
                break;
            }

            String rel = relAttr.value;
            // The comparison ignores case but not surrounding spaces, so " stylesheet" keeps the
            // tag as an ordinary one.
            if(rel == null || !rel.equalsIgnoreCase("stylesheet")) {
                break;
            }

            // Stylesheet
            this.currentTag.markFresh();

            // Check type (if any)
            String type = null;
            HtmlAttribute attr = this.currentTag.findAttribute(190);
            if(attr != null) {
                type = attr.value;
            }

            // Check media (if any)
            String media = null;
            attr = this.currentTag.findAttribute(139);
            if(attr != null) {
                media = attr.value;
            }

            // Check title (if any)
            String title = null;
            attr = this.currentTag.findAttribute(189);
            if(attr != null) {
                title = attr.value;
            }

            // Filter out non-matching styles based on media
            if(!this.matchesStyle(type, media, title)) {
                break;
            }

            // Non-matching stylesheets broke out while fresh and are dropped. Matching ones go
            // back to stale, so every early exit from here on keeps the original tag. matchesStyle
            // may already have adopted this title as defaultStyle, even if the fetch below fails.
            this.currentTag.markStale();

            // Without the attribute looked up by code 125, a value in it, or a fetcher, there is
            // nothing to load and the tag is kept unchanged.
            attr = this.currentTag.findAttribute(125);
            if(attr == null) {
                break;
            }

            String link = attr.value;

            if(link == null || this.fetcher == null) {
                break;
            }

            // The value is resolved through the fetcher before it is used for loading, session
            // lookup and naming.
            link = this.fetcher.getResolvedUrl(link);

            // In the new format the stylesheet becomes a separate inserted response and the tag
            // itself is kept; the inline conversion below is skipped.
            if(this.cssNewFormat) {
                this.loadStylesheet(link);
                break;
            }

            Object[] info;
            String css = null;

            // Fetch the stylesheet content
            info = this.fetcher.loadTextualUrl(link, true, this.encoding);
            // The result is used only when it has exactly four entries: entry 0 holds the HTTP
            // status as an Integer, and entry 2 holds the body text, which is read only for status
            // 200.
            if(info != null && info.length == 4) {
                if(((Integer) info[0]).intValue() == HttpURLConnection.HTTP_OK) {
                    css = (String) info[2];
                }
            }
            // Any other status, such as 404, leaves css null, and the original tag is written.
            if(css == null) {
                break;
            }

            // Handle as in-place CSS
            css = css.trim();

            RimPublicProperties rpp = RimPublicProperties.getInstance();
            // The property defaults to true; when the transformer returns null, the trimmed
            // original text is kept.
            if(rpp.getBooleanProperty("application.handler.html.css.UsePrettyPrinter", true)) {
                String newCss = (new TextCssTransformer(this.cssMediaMatch, true, this.mediaTypes, this.fetcher)).transformText(css, link);
                if(newCss != null) {
                    css = newCss;
                }
            }

            // Convert to style element, leaving attributes
            this.currentTag.setName("style".toCharArray());
            // The tag is renamed, and the type, media and title values read earlier are added
            // through setAttrName followed by addAttribute.
            if(type != null) {
                this.currentTag.setAttrName("type");
                this.currentTag.addAttribute(type, false);
            }
            if(media != null) {
                this.currentTag.setAttrName("media");
                this.currentTag.addAttribute(media, false);
            }
            if(title != null) {
                this.currentTag.setAttrName("title");
                this.currentTag.addAttribute(title, false);
            }

            // Re-emit with style tag
            this.currentTag.markStale();
            // Switching code to 81 makes the final write record the tag under that code, and
            // forceText then has processTag close it at once.
            code = 81;
            replacementText = css;
            forceText = true;
            break;

        // Besides being kept, this tag can stop processing with a CharsetMismatchException, or
        // update defaultStyle for later stylesheet matching.
        case 61:
            this.startOfText = true;

            // Metas are only processed if they set encoding or default styles.
            this.currentTag.markStale();
            // With the rewriter disabled, the tag is written without inspection.
            if(!this.enabled) {
                break;
            }

            HtmlAttribute httpEquivAttr = this.currentTag.findAttribute(128);
            if(httpEquivAttr == null) {
                break;
            }

            String httpEquiv = httpEquivAttr.value;
            if(httpEquiv == null) {
                break;
            }

            httpEquiv = httpEquiv.trim();
            // The value is trimmed and compared ignoring case, so " Content-Type " matches.
            if(httpEquiv.equalsIgnoreCase("content-type")) {
                HtmlAttribute contentAttr = this.currentTag.findAttribute(110);
                String content = (contentAttr != null) ? contentAttr.value : null;

                // Check if character set is specified
                HtmlAttribute charsetAttr = this.currentTag.findAttribute(97);
                String charset = (charsetAttr != null) ? charsetAttr.value : null;
                // MarkupCodes.charsetOf derives a charset name, or null, from the content value
                // and the separate charset value; either may be null here.
                charset = MarkupCodes.charsetOf(content, charset);

                // Signal a charset that differs from the current encoding
                if(charset != null && !this.encoding.equalsIgnoreCase(charset)) {
                    // The exception leaves handleTag before the tag is written. A charset that
                    // differs only in case, such as utf-8 against UTF-8, does not throw.
                    throw new CharsetMismatchException(charset);
                }
            }
            else if(httpEquiv.equalsIgnoreCase("default-style")) {
                HtmlAttribute contentAttr = this.currentTag.findAttribute(110);
                if(contentAttr != null && contentAttr.value != null) {
                    // A later default-style value replaces an earlier one, and matchesStyle then
                    // rejects titled stylesheets whose title differs.
                    this.defaultStyle = contentAttr.value;
                }
            }
            break;

        // applyObjectType may replace or add the type attribute before the tag is written.
        case 64:
            this.applyObjectType();
            this.currentTag.markStale();
            break;

        case 81:
            this.startOfText = true;
            // A style tag without a body stays fresh and is dropped.
            if(!hasBody) {
                break;
            }

            // Read the style content up to </style>
            char[] styleText = scanner.readUntil(in, "</style>", false);

            if(!this.cssAccepted) {
                // The content has been consumed, so the style tag is dropped.
                break;
            }

            // Check type (if any)
            type = null;
            // type, media, title, attr, css and rpp were declared in the stylesheet-link case.
            // Java switch cases share one scope, so they are reassigned here.
            attr = this.currentTag.findAttribute(190);
            if(attr != null) {
                type = attr.value;
            }

            // Check media (if any)
            media = null;
            attr = this.currentTag.findAttribute(139);
            if(attr != null) {
                media = attr.value;
            }

            // Check title (if any)
            title = null;
            attr = this.currentTag.findAttribute(189);
            if(attr != null) {
                title = attr.value;
            }

            // Filter out non-matching styles based on media and title
            if(!this.matchesStyle(type, media, title)) {
                // Non-matching styles stay fresh, so both the tag and its already consumed content
                // are dropped.
                break;
            }

            // We now have valid text-based styling
            css = new String(styleText);

            // Rewrite style elements
            String[] importUrls = null;
            rpp = RimPublicProperties.getInstance();
            // The binary form is tried only when the client accepts the vendor CSS type and the
            // property allows it; otherwise the pretty-printer property decides. If the binary
            // transform returns null, the original text is kept and the pretty-printer is not
            // tried.
            if(this.vndCssAccepted && rpp.getBooleanProperty("application.handler.html.css.UseBinary", true)) {
                // Insert external, binary form
                CssTransformer xform = new BinaryCssTransformer(this.cssMediaMatch, this.mediaTypes, this.fetcher);
                // getBytes uses the platform default charset; the second argument is null because
                // inline content has no URL of its own.
                byte[] newCss = xform.transformBinary(css.getBytes(), null);

                if(newCss != null) {
                    // A null css means no replacement text is written, so the element stays empty
                    // and refers to the inserted data instead.
                    css = null;

                    // Collect imported stylesheets
                    importUrls = xform.getImports();

                    // Set type in style element
                    if(type != null) {
                        // An existing type attribute is removed before the transformer's content
                        // type is added, leaving a single type attribute.
                        this.currentTag.removeAttribute(190);
                    }
                    type = xform.getContentType();
                    this.currentTag.setAttrName("type");
                    this.currentTag.addAttribute(type, false);

                    // Define "naked" data URL
                    HeaderGroup outHeaders = new HeaderGroup();
                    outHeaders.addHeader(new Header("Content-Type", type));
                    outHeaders.addHeader(new Header("Content-Length", Integer.toString(newCss.length)));

                    // Example: with internedCount at 2, this style is named InternedData2, and the
                    // next inline style or script gets InternedData3.
                    String dataUrl = "InternedData" + this.internedCount;
                    this.internedCount++;
                    // The binary CSS goes in as a separate 200 response at the current output
                    // position, before the start tag is written at the end of this method.
                    this.output.insertResponse(this.output.getPosition(), dataUrl, type, newCss, outHeaders, null, HttpURLConnection.HTTP_OK, true);

                    // Redirect to data URL
                    this.currentTag.removeAttribute(181);
                    this.currentTag.setAttrName("src");
                    this.currentTag.addAttribute(dataUrl, false);
                }
            }
            else if(rpp.getBooleanProperty("application.handler.html.css.UsePrettyPrinter", true)) {
                // Insert inline, textual form
                CssTransformer xform = new TextCssTransformer(this.cssMediaMatch, !this.cssNewFormat, this.mediaTypes, this.fetcher);
                // The second argument is the negation of cssNewFormat, while the link conversion
                // passes true and loadStylesheet passes false.
                String newCss = xform.transformText(css, null);
                if(newCss != null) {
                    css = newCss;

                    // Collect imported stylesheets
                    importUrls = xform.getImports();
                }
            }

            // Load @imports
            if(importUrls != null) {
                // Each @import URL goes through loadStylesheet, where it counts toward the
                // 100-load limit and its own nested imports are followed.
                for(int i = 0; i < importUrls.length; i++) {
                    this.loadStylesheet(importUrls[i]);
                }
            }

            // Done; clean up tag
            this.currentTag.markStale();

            // Store these until after the current tag is written
            // to maintain tree structure.
            replacementText = css;
            break;

        // The body is read up to "</textarea>" and replaced with decoded, normalized text, and the
        // start tag is kept even when no text is read.
        case 87:
            this.currentTag.markStale();
            if(!hasBody) {
                break;
            }

            // Read the content as text and decode its entities.
            char[] text = scanner.readUntil(in, "</textarea>", false);
            if(text == null) {
                break;
            }

            // Swallow opening line break
            int offset = 0;
            // Only one leading line break is dropped: "\r\n" moves the offset by 2, and a lone
            // "\r" or "\n" moves it by 1.
            if(text.length > 0 && (text[0] == '\r' || text[0] == '\n')) {
                offset++;
                if(text.length > 1 && text[0] == '\r' && text[1] == '\n') {
                    offset++;
                }
            }

            try {
                // As in handleText, decoding failures are discarded, and the same charReader is
                // reused.
                this.charReader.decode(text, offset, text.length - offset);
            }
            catch(IOException ignore) {
            }
            TextRun state = this.charReader.getText();
            state.normalize();

            // Store for the current tag to maintain tree structure.
            replacementText = new String(state.toChars());
            replacementWide = state.hasWideChars();
            break;

        // Unlike the other branches, this one passes true as the third readUntil argument; the
        // text is decoded and normalized like textarea content, but no line break is stripped.
        case 91:
            this.currentTag.markStale();
            if(!hasBody) {
                break;
            }

            this.startOfText = true;

            // Read the title text
            text = scanner.readUntil(in, "</title>", true);
            if(text == null) {
                break;
            }

            try {
                this.charReader.decode(text, 0, text.length);
            }
            catch(IOException ignore) {
            }
            state = this.charReader.getText();
            state.normalize();

            // Store for the current tag to maintain tree structure.
            replacementText = new String(state.toChars());
            replacementWide = state.hasWideChars();
            break;

        // This tag is never marked stale, so it is always dropped. Its content is skipped only
        // when scripts are processed; otherwise it is parsed as ordinary markup.
        case 63:
            // Skip the content when scripts are processed
            if(this.javascript && hasBody) {
                scanner.readUntil(in, "</noscript>", false);
            }
            break;

        // The flag lets the next block tag validate this element through markTag if no end tag has
        // closed it first.
        case 68:
            this.inNoscript = true;
            this.currentTag.markStale();
            break;

        // The body is consumed even when scripts are disabled; with javascript false, the tag is
        // never marked stale and is dropped together with its content.
        case 75:
            this.startOfText = true;

            // Read the script content
            char[] scriptContent = null;
            if(hasBody) {
                scriptContent = scanner.readScript(in);
            }

            int httpStatus = HttpURLConnection.HTTP_OK;
            HeaderGroup localHeaders = null;
            // A script URL is resolved through the fetcher and may be skipped because the session
            // holds it; otherwise it is fetched, and its text replaces the inline body.
            if(this.javascript) {
                String content = (scriptContent != null) ? new String(scriptContent) : null;
                String scriptUrl = null;
                CachedResource skip = null;

                attr = this.currentTag.findAttribute(181);
                if(attr != null) {
                    scriptUrl = attr.value;

                    if(this.fetcher != null && scriptUrl != null) {
                        // Convert the relative URL to an absolute one
                        scriptUrl = this.fetcher.getResolvedUrl(scriptUrl);

                        // Look the script up in the session
                        if(!this.noCache) {
                            // noCache disables the session lookup; if the resolver or the lookup
                            // yields null, the script is fetched.
                            SessionIdResolver id = SessionIdResolver.resolve(this.deviceKey, this.bsmId);
                            if(id != null) {
                                skip = id.lookup(scriptUrl);
                            }
                        }
                    }

                    // A cached, non-stale script keeps its tag unchanged, adds nothing else to the
                    // output, and is recorded in skippedScripts.
                    if(skip != null && !skip.isStale()) {
                        // The session already has this script
                        this.skippedScripts.add(skip);
                        this.currentTag.markStale();
                        break;
                    }

                    if(this.fetcher != null && scriptUrl != null) {
                        // Fetch the script content
                        String charset = null;
                        attr = this.currentTag.findAttribute(97);
                        if(attr != null) {
                            charset = attr.value;
                        }
                        if(charset == null) {
                            charset = this.encoding;
                        }

                        // The script's own charset value wins over the page encoding when present.
                        info = this.fetcher.loadTextualUrl(scriptUrl, true, charset);
                        String fetched = null;
                        if(info != null && info.length == 4) {
                            httpStatus = ((Integer) info[0]).intValue();
                            // A non-200 status such as 304 keeps the inline body and is remembered
                            // for the header and counter logic below.
                            if(httpStatus == HttpURLConnection.HTTP_OK) {
                                fetched = (String) info[2];
                            }
                            if(this.bsmId != null) {
                                // Response headers are carried along only when bsmId is set;
                                // otherwise localHeaders stays null, and a new group is made
                                // later.
                                localHeaders = (HeaderGroup) info[1];
                            }
                        }

                        // A fetched body replaces any inline content, and the URL attribute is
                        // dropped from the tag at this point.
                        if(fetched != null) {
                            // Handle as in-place.
                            content = fetched.trim();
                            this.currentTag.removeAttribute(181);
                        }
                    }
                }

                // language stays 0 when there is no language attribute, or when its version suffix
                // is missing or unparsable.
                int language = 0;
                // Scripts in languages other than JavaScript are dropped.
                attr = this.currentTag.findAttribute(133);
                if(attr != null) {
                    // "LANGUAGE" is a client implementation identifier that would
                    // typically be "javascript" or "vbscript".
                    String languageCode = attr.value;
                    if(languageCode != null && languageCode.length() > 0) {
                        languageCode = languageCode.toLowerCase().trim();
                        // "livescript" becomes plain "javascript", whose empty suffix then makes
                        // parseFloat throw, leaving language at 0.
                        if(languageCode.equalsIgnoreCase("livescript")) {
                            languageCode = "javascript";
                        }
                        if(languageCode.startsWith("javascript")) {
                            // Example: "JavaScript1.2" lowercases to "javascript1.2", the prefix
                            // is cut to leave "1.2", and parseFloat maps that to 120.
                            languageCode = languageCode.substring("javascript".length());
                        }
                        else {
                            // Any other language leaves the switch before markStale, so the tag
                            // and its already read body are dropped.
                            break;
                        }

                        try {
                            // Parsing "1.2" yields the same float as the literal 1.2F, so the
                            // equality tests hold; suffixes such as "1.6" or "2" leave language at
                            // 0.
                            float languageID = Float.parseFloat(languageCode);
                            if(languageID == 1.0F) {
                                language = 100;
                            }
                            else if(languageID == 1.1F) {
                                language = 110;
                            }
                            else if(languageID == 1.2F) {
                                language = 120;
                            }
                            else if(languageID == 1.3F) {
                                language = 130;
                            }
                            else if(languageID == 1.4F) {
                                language = 140;
                            }
                            else if(languageID == 1.5F) {
                                language = 150;
                            }
                        }
                        catch(NumberFormatException ignore) {
                        }
                    }
                }

                // From here on the tag is kept, even when the script has no body or fails to
                // compile.
                this.currentTag.markStale();

                // Only tags with a body go on to compilation or reprinting; a tag without one is
                // written without replacement text.
                if(scriptContent == null) {
                    break;
                }

                boolean compileToBytecode = false;
                // jsVersion holds major*1000 + minor, with -1 meaning no bytecode. For example,
                // 2003 gives major 2 and minor 3 and compiles when the compiler's major is 2; 5
                // gives major 0 and minor 5 and compiles only when the compiler reports major 0
                // and minor 5.
                if(this.jsVersion != -1) {
                    int major = this.jsVersion / 1000;
                    int minor = this.jsVersion % 1000;
                    if((major == net.rim.ecmascript.compiler.Compiler.getMajorVersion() && major != 0) ||
                       (major == 0 && minor == net.rim.ecmascript.compiler.Compiler.getMinorVersion() && net.rim.ecmascript.compiler.Compiler.getMajorVersion() == 0)) {
                        compileToBytecode = true;
                    }
                }

                // If compilation is allowed, translate the script to bytecode
                // and insert the translation as an external document. Otherwise,
                // if pretty-printing is allowed, translate the script into a
                // standardized form.
                rpp = RimPublicProperties.getInstance();
                // Both the compiler branch and the pretty-printer are controlled by properties
                // that default to true.
                if(compileToBytecode && rpp.getBooleanProperty("application.handler.html.javascript.UseCompiler", true)) {
                    ByteArrayOutputStream jscriptBytes = null;

                    // Translate textual form into bytecode
                    try {
                        jscriptBytes = new ByteArrayOutputStream();
                        BufferedOutputStream jsc = new BufferedOutputStream(jscriptBytes);

                        // Empty content produces no bytecode, and the inserted resource then has
                        // length 0.
                        if(content.length() > 0) {
                            (new net.rim.ecmascript.compiler.Compiler(content, language, System.err, this.jsRevision)).compile().serialize(jsc);
                            jsc.close();
                        }

                        boolean externalScript = true;

                        if(localHeaders == null) {
                            localHeaders = new HeaderGroup();
                        }

                        // Content-Type is replaced only for a 200 status; for a 304, the fetched
                        // header group keeps its own type.
                        if(httpStatus == HttpURLConnection.HTTP_OK) {
                            String contentName = "Content-Type";
                            // Use the JS bytecode MIME type
                            if(localHeaders.containsHeader(contentName)) {
                                localHeaders.removeHeader(localHeaders.getFirstHeader(contentName));
                            }
                            localHeaders.addHeader(new Header(contentName, "application/vnd.rim.jscriptc"));
                        }

                        // A 200 counts as sent and a 304 as updated; other statuses change neither
                        // counter.
                        if(httpStatus == HttpURLConnection.HTTP_OK) {
                            this.sentScripts++;
                        }
                        else if(httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            this.updatedScripts++;
                        }

                        // Insert the compiled script as a separate resource
                        byte[] newScript = jscriptBytes.toByteArray();
                        // Content-Length is removed and re-added rather than duplicated, so it
                        // always matches the bytecode length.
                        String cl = "Content-Length";
                        if(localHeaders.containsHeader(cl)) {
                            localHeaders.removeHeader(localHeaders.getFirstHeader(cl));
                        }
                        localHeaders.addHeader(new Header(cl, Integer.toString(newScript.length)));

                        // Inline scripts get a generated name and no MAC. sentScripts was
                        // incremented above for their 200 status, so the decrement leaves them
                        // uncounted.
                        if(scriptUrl == null) {
                            externalScript = false;
                            // Define "naked" data URL
                            scriptUrl = "InternedData" + this.internedCount;
                            this.internedCount++;
                            this.sentScripts--;
                            // Usage of MAC not needed
                        }

                        // The bytecode goes in as a separate response before the start tag, which
                        // now refers to it through a replaced src attribute; no replacement text
                        // is written.
                        this.output.insertResponse(this.output.getPosition(), scriptUrl, "application/vnd.rim.jscriptc", newScript, localHeaders, externalScript ? this.mac : null, httpStatus, true);

                        this.currentTag.removeAttribute(181);
                        this.currentTag.setAttrName("src");
                        this.currentTag.addAttribute(scriptUrl, false);

                        break;
                    }
                    catch(CompileError problem) {
                        // A compile error leaves the tag written without body text, and no
                        // resource is inserted.
                        break;
                    }
                }
                else if(rpp.getBooleanProperty("application.handler.html.javascript.UsePrettyPrinter", true)) {
                    // Here the compiler is used for its printed output: with the PrintStream as
                    // destination and 1 as the last argument, whatever it prints before any
                    // CompileError is kept as the new script text.
                    ByteArrayOutputStream jscriptBytes = null;

                    // Translate the script into a standardized textual form.
                    // Compile errors are ignored.
                    jscriptBytes = new ByteArrayOutputStream();
                    BufferedOutputStream jsc = new BufferedOutputStream(jscriptBytes);
                    PrintStream dest = new PrintStream(jsc);

                    try {
                        (new net.rim.ecmascript.compiler.Compiler(content, language, dest, 1)).compile();
                    }
                    catch(CompileError ignore) {
                    }

                    dest.close();
                    jsc.close();

                    // new String(byte[]) uses the platform default charset, as did the PrintStream
                    // that produced the bytes.
                    replacementText = new String(jscriptBytes.toByteArray());
                }
                else {
                    // Leave text as is
                    replacementText = content;
                }
            }
            break;

        // These two codes are kept only when version is at least 16009, and processTag applies the
        // same cut-off to their end tags.
        case 99:
        case 100:
            if(this.version >= 16009) {
                this.currentTag.markStale();
            }
            break;

        default:
            break;
        }

        // Write the start tag unless it was dropped
        if(!this.currentTag.isFresh() && code != 4) {
            // write returns the output position of the tag, and recording it under code lets
            // markTag later set the flag bit there. A tag with no body and no forced text gets no
            // record, so markTag never touches it.
            int start = this.currentTag.write(false);
            if(hasBody || forceText) {
                this.textBuffer.insertRecord(code, null, start);
            }
        }

        // Replacement text follows the start tag, so it ends up inside the element in the output
        // tree.
        if(replacementText != null) {
            this.writeText(replacementText.toCharArray(), replacementWide);
        }

        // Close the converted style element
        if(forceText) {
            // For a link converted to a style element, the end tag is processed at once, which
            // validates the record just inserted because cssAccepted was true on that path.
            this.processTag(MarkupCodes.tagName(code).toCharArray());
        }
    }

    // Stack states tracker for delayed evict/remove
    private Stack pendingTags;
    /**
     * Set by the code 68 branch in handleTag; cleared by its end tag in processTag or by the next
     * block tag in handleTag.
     */
    private boolean inNoscript;

    /**
     * Called from processTag for table-structure end tags, and works on the IntStack of the
     * innermost open 84. A peek of -1 is treated as an empty list.
     */
    private void closePending(int code) {
        if(this.pendingTags.isEmpty()) {
            return;
        }

        // Peek at the current pending list.
        IntStack states = (IntStack) this.pendingTags.peek();

        int trapped;
        // Trap certain tag closures
        switch(code) {
        // Closing 84 pops its list first, then falls through to validate everything still in that
        // popped list, newest first: for [r, 89], 89 is marked, then r.
        case 84:
            this.pendingTags.pop();
            // Fall through
        case 92:
            // Evict all symbols from the stack
            trapped = states.peek();
            while(trapped != -1) {
                this.markTag(trapped);
                states.pop();

                trapped = states.peek();
            }
            break;
        case 86:
        case 89:
            // Evict the last symbol if it matches
            trapped = states.peek();
            // A child is validated only if it is the newest entry; otherwise its end tag changes
            // nothing here.
            if(trapped != -1 && trapped == code) {
                this.markTag(trapped);
                states.pop();
            }
            break;
        }
    }

    /**
     * Called from handleTag before the start tag is written, so an implied row record lands in the
     * output ahead of that tag.
     */
    private void openPending(int code) {
        IntStack states;
        int trapped;

        // Trap certain tag openers
        switch(code) {
        // Each 84 opens a new list, so nested ones are tracked independently, and closePending
        // acts on the innermost.
        case 84:
            // Open a new pending list
            this.pendingTags.push(new IntStack());
            break;

        case 86:
        case 89:
            // Only valid if inside an open table, otherwise ignore
            if(this.pendingTags.isEmpty()) {
                break;
            }

            // Outside any 84, these tags are not tracked.
            states = (IntStack) this.pendingTags.peek();

            // Peek at entry to decide what to do
            trapped = states.peek();
            // Example: with an empty list, opening 89 inserts an implied row and leaves [row, 89];
            // a following 86 validates 89 and gives [row, 86].
            if(trapped == -1) {
                // Insert an implied row
                HtmlRewriter.Tag open = new HtmlRewriter.Tag();
                open.setName("tr".toCharArray());
                this.textBuffer.insertRecord(open.getCode(), null, open.write(true));
                states.push(open.getCode());
            }
            else if(trapped != 92) {
                // A previous child is closed implicitly by the next one, but a 92 entry stays open
                // as the parent of the new child.
                this.markTag(trapped);
                states.pop();
            }
            // Add new entry
            states.push(code);
            break;

        // 92 validates and removes every entry in the list, including an earlier 92, before
        // pushing itself.
        case 92:
            // Only valid if inside an open table, otherwise ignore
            if(this.pendingTags.isEmpty()) {
                break;
            }

            states = (IntStack) this.pendingTags.peek();

            // Close any pending opener
            trapped = states.peek();
            while(trapped != -1) {
                this.markTag(trapped);
                states.pop();

                trapped = states.peek();
            }

            // Add new entry
            states.push(code);
            break;
        }
    }

    // Stack state tracker for close pairings
    private Stack formattingStack;

    /**
     * Codes 29, 31, 60, 65, 76 and 95 start levels, and the others are elements within the top
     * level. An element opened while another is open closes the earlier one implicitly through
     * markTag. With an empty stack, element codes are not tracked at all.
     */
    private void openFormatting(int code) {
        IntCell top;

        switch(code) {
        case 26:
        case 32:
        case 57:
        case 66:
        case 67:
            // Close any previous unclosed element of this level
            if(!this.formattingStack.isEmpty()) {
                // Example: with 26 as the top level's open element, a new 32 marks 26 and stores
                // 32 in its place.
                top = (IntCell) this.formattingStack.peek();
                int elemCode = top.getElement();
                if(elemCode != -1) {
                    this.markTag(elemCode);
                    top.setElement(-1);
                }

                // 66 closes the top level's open element and also starts a level of its own, which
                // its end tag pops in closeFormatting.
                if(code == 66) {
                    // Start a new level
                    this.formattingStack.push(new IntCell(code));
                }
                else {
                    // Store current element
                    top.setElement(code);
                }
            }
            break;

        case 29:
        case 31:
        case 60:
        case 65:
        case 76:
        case 95:
            this.formattingStack.push(new IntCell(code));
            break;
        }
    }

    /**
     * Handles end tags the way openFormatting handles start tags: an element end clears the top
     * level's open element, and a level end pops the level and validates any element still open
     * inside it.
     */
    private void closeFormatting(int code) {
        IntCell top;
        int elemCode;

        switch(code) {
        case 26:
        case 32:
        case 57:
        case 67:
            // Clear the current element of this level
            if(!this.formattingStack.isEmpty()) {
                // processTag validates the end tag's own record, so clearing the slot here only
                // prevents a second, implied close.
                top = (IntCell) this.formattingStack.peek();
                top.setElement(-1);
            }
            break;

        case 29:
        case 31:
        case 60:
        case 65:
        case 66:
        case 76:
        case 95:
            // Close the level and any element still open in it
            if(!this.formattingStack.isEmpty()) {
                // Example: a level holding open element 57, closed by an end tag for 29, is popped
                // and 57 is marked before processTag marks 29.
                top = (IntCell) this.formattingStack.pop();
                elemCode = top.getElement();
                if(elemCode != -1) {
                    this.markTag(elemCode);
                    top.setElement(-1);
                }
            }
            break;
        }
    }

    // State tracker for cull-parser non-client-contextual filtering
    public void processTag(char[] text) {
        // Receives end-tag names, including the one generated by the link conversion in handleTag.
        // The code is masked to its low 8 bits, codes below 5 are ignored, and any code that sets
        // write has its recorded start tags validated through markTag.
        int code = MarkupCodes.tagCode(text) & 0xFF;

        if(code < 5) {
            return;
        }

        boolean write = false;

        switch(code) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
        case 30:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 58:
        case 59:
        case 61:
        case 62:
        case 64:
        case 69:
        case 71:
        case 72:
        case 73:
        case 74:
        case 77:
        case 78:
        case 79:
        case 80:
        case 82:
        case 83:
        case 85:
        case 87:
        case 88:
        case 90:
        case 91:
        case 93:
        case 94:
        case 96:
        case 97:
        case 98:
            write = true;
            break;

        // Formatting elements
        case 26:
        case 29:
        case 31:
        case 32:
        case 57:
        case 60:
        case 65:
        case 66:
        case 67:
        case 76:
        case 95:
            // closeFormatting runs first, so an element closed implicitly is validated before the
            // level itself.
            this.closeFormatting(code);
            write = true;
            break;

        // Code 63 start tags are never written, so their end tags validate nothing.
        case 63:
            write = false;
            break;

        case 68:
            this.inNoscript = false;
            write = true;
            break;

        // Script and style ends are validated only under the same switches that let handleTag keep
        // their start tags.
        case 75:
            if(this.javascript) {
                write = true;
            }
            break;

        case 81:
            if(this.cssAccepted) {
                write = true;
            }
            break;

        // The 84 end is validated by markTag after closePending has popped its list and validated
        // the children. Ends of 86, 89 and 92 are validated only through closePending.
        case 84:
            write = true;
            // Fall through
        case 86:
        case 89:
        case 92:
            this.closePending(code);
            break;

        case 99:
        case 100:
            if(this.version >= 16009) {
                write = true;
            }
            break;
        }

        if(write) {
            this.markTag(code);
        }
    }

    // Mark the records of the element code as valid
    private void markTag(int code) {
        // Sets bit 2 in the flag byte of each recorded start tag for code, restores the output
        // position, and writes a zero byte for each record that succeeded. A null from findRecords
        // means there is nothing to do.
        int[] indexes = this.textBuffer.findRecords(code);

        if(indexes == null) {
            // No such tag. It may have been removed.
            return;
        }

        // Table structure tags are popped by the callers
        boolean mainTag = (code != 84 &&
                           code != 92 &&
                           code != 89 &&
                           code != 86);

        // All records for the code are handled, so one end tag validates every recorded start tag
        // of that code.
        for(int i = 0; i < indexes.length; i++) {
            int index = indexes[i];

            // A position of -1 means the record has no place in the output and is skipped.
            int original = this.textBuffer.recordPosition(index, null);
            if(original == -1) {
                continue;
            }

            // Set tag valid
            boolean done = false;
            int position = this.output.getPosition();
            byte flags;
            try {
                this.output.setPosition(original);
                flags = this.output.readByte();
                this.output.setPosition(original);
                // The flag byte is read and rewritten in place, so a tag written earlier changes
                // afterwards: for example, flags 0x01 become 0x03.
                this.output.writeByte(flags | 2);
                done = true;
            }
            catch(IOException ignore) {
            }
            // The saved position is restored even after an IOException, so later writes continue
            // where they left off.
            this.output.setPosition(position);
            if(!done) {
                continue;
            }

            this.output.writeByte(0);

            // Remove from closure list
            if(mainTag) {
                if((index == 92 ||
                    index == 89 ||
                    index == 86) && !this.pendingTags.isEmpty()) {

                    IntStack states = (IntStack) this.pendingTags.peek();

                    // Peek at valid entry to decide if it should be popped
                    int trapped = states.peek();
                    if(trapped != -1 && trapped == index) {
                        states.pop();
                    }
                }
            }
        }
    }

    // Preserve some elements between parses
    private String defaultStyle;

    /**
     * This override does nothing; the work happens in handleTag, processTag and handleText.
     */
    @Override
    public void parse() {
        // Nothing to do here
    }

    // Transcode stream of characters into stream of bytes
    private final TextRun textState;

    /**
     * Copies the text into the shared textState, normalizes it, and writes marker byte 2 followed
     * by the compressed index that charsIndex returns for the characters and the chosen encoding.
     */
    private void writeText(char[] text, boolean wide) {
        // Normalize the text
        this.textState.clear();
        this.textState.append(text, wide);
        // The wide flag is read before normalize, so it reflects the appended text rather than the
        // normalized result.
        boolean hasWideChars = this.textState.hasWideChars();
        this.textState.normalize();
        char[] chars = this.textState.toChars();

        // Write the text string
        if(chars.length > 0) {
            // Text that is empty after normalization writes nothing at all.
            int index = this.charsIndex(chars, MarkupCodes.encodingFor(hasWideChars));

            this.output.writeByte(2);

            this.output.writeCompressedInt(index);
        }
    }

    // Reset tracking variables
    @Override
    public void reset() {
        // Beyond the superclass reset, only textState is cleared; the whitespace flags, stacks,
        // counters and defaultStyle keep their values.
        super.reset();

        this.textState.clear();
    }

    // Apply device capabilities to object type
    private void applyObjectType() {
        // Sets the object tag's type to the first client-accepted type that has a content
        // transcoder from the object's own type.
        HtmlAttribute attr;
        // Objects are identified by their type or class ID.

        // Without an accept list objects are left alone
        if(this.accept == null) {
            return;
        }

        // Check if object is allowed (by specifying class or type)
        HtmlAttribute typeAttr = this.currentTag.findAttribute(190);
        String type = null;
        // A type attribute wins; otherwise one fixed class ID maps to a fixed MIME type, and any
        // other object keeps its attributes.
        attr = this.currentTag.findAttribute(101);
        if(typeAttr != null && typeAttr.value != null) {
            // If type specified, use directly
            type = typeAttr.value;
        }
        else if(attr != null && attr.value != null && attr.value.equalsIgnoreCase("clsid:D27CDB6E-AE6D-11cf-96B8-444553540000")) {
            // Assume type
            type = "application/x-shockwave-flash";
        }

        if(type != null) {
            // Compute acceptable type. The object provides the range:
            MediaType range = new MediaType(type);
            // The accept value is ordered by MediaTypesOrderedList, so the loop tries the client's
            // types in that order and stops at the first that works.
            MediaTypesOrderedList acceptedTypes = new MediaTypesOrderedList();
            acceptedTypes.add(this.accept);
            String mimeType = null;
            boolean allowed = false;

            // And check each acceptable type for allowance for the media range.
            ArrayList list = (ArrayList) acceptedTypes.getOrderedList();
            Iterator iterator = list.iterator();
            while(iterator.hasNext()) {
                MediaType acceptedType = (MediaType) iterator.next();

                String terminal = range.getMediaRange().toString();
                String selected = acceptedType.getMediaRange().toString();
                // A null from getContentTranscoder means no transcoder connects the object's media
                // range to this accepted one, so the type is skipped.
                if(HttpContentTranscodersList.getContentTranscoder(null, terminal, selected) == null) {
                    // No transcoder between these types
                    continue;
                }

                allowed = true;
                mimeType = selected;
                break;
            }

            // If no accepted type qualifies, the tag keeps its original type. Otherwise an
            // existing type attribute has its value replaced, and a missing one is added.
            if(allowed) {
                if(typeAttr == null) {
                    this.currentTag.setAttrName("type");
                    this.currentTag.addAttribute(mimeType, false);
                }
                else {
                    typeAttr.value = mimeType;
                }
            }
        }
    }

    // Download externally (remote) linked stylesheet
    private void loadStylesheet(String link) {
        // Fetches an external stylesheet and inserts it into the output as a separate response
        // unless the session already holds it, then follows its imports recursively. check records
        // whether a new copy must be fetched with checking and inserted.
        Object[] info;
        boolean check = true;

        // At most 100 stylesheet loads per page, nested or not, so import cycles end too
        if((++this.stylesheetLoads) > 100) {
            return;
        }

        // When the session holds a non-stale copy, check becomes false: the sheet is still fetched
        // for its imports but not inserted again.
        if(!this.noCache) {
            SessionIdResolver id = SessionIdResolver.resolve(this.deviceKey, this.bsmId);
            CachedResource skip = null;
            if(id != null) {
                skip = id.lookup(link);
            }

            if(skip != null && !skip.isStale()) {
                // The session already has this stylesheet
                this.skippedStyles.add(skip);
                check = false;
            }
        }

        // Fetch the stylesheet content
        info = this.fetcher.loadTextualUrl(link, check, this.encoding);
        // A null result, or one with other than four entries, ends the load.
        if(info == null || info.length != 4) {
            return;
        }

        int httpStatus = ((Integer) info[0]).intValue();
        HeaderGroup localHeaders = null;
        if(this.bsmId != null) {
            localHeaders = (HeaderGroup) info[1];
        }

        // A 304 on a checked load inserts an empty response carrying the MAC and headers, and
        // counts as updated. The sheet is then fetched again unchecked, so it is not inserted a
        // second time, but its imports are still followed.
        if(check && httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // Insert an empty element in the tree, but add MAC and other meta-data.
            this.output.insertResponse(this.output.getPosition(), link, "", new byte[0], localHeaders, this.mac, httpStatus, false);
            this.updatedStyles++;

            // Instead, load full
            check = false;
            // If this refetch gives no usable result, httpStatus stays 304 and nothing more
            // happens.
            info = this.fetcher.loadTextualUrl(link, check, this.encoding);
            if(info != null && info.length == 4) {
                httpStatus = ((Integer) info[0]).intValue();
                localHeaders = null;
                if(this.bsmId != null) {
                    localHeaders = (HeaderGroup) info[1];
                }
            }
        }

        // The status comes from the first fetch or from the refetch; only 200 continues.
        if(httpStatus == HttpURLConnection.HTTP_OK) {
            String css = (String) info[2];
            if(css == null) {
                return;
            }

            // Rewrite style files
            css = css.trim();
            byte[] newCss = null;
            String cmimeType = "text/css";
            String[] importUrls = null;
            RimPublicProperties rpp = RimPublicProperties.getInstance();
            // Unlike inline styles, a null binary result here keeps cmimeType as "text/css" and
            // falls back to the trimmed text bytes below.
            if(this.vndCssAccepted && rpp.getBooleanProperty("application.handler.html.css.UseBinary", true)) {
                // Insert external, binary form
                CssTransformer xform = new BinaryCssTransformer(this.cssMediaMatch, this.mediaTypes, this.fetcher);
                newCss = xform.transformBinary(css.getBytes(), link);
                if(newCss != null) {
                    cmimeType = xform.getContentType();
                    importUrls = xform.getImports();
                }
            }
            else if(rpp.getBooleanProperty("application.handler.html.css.UsePrettyPrinter", true)) {
                // Insert external, textual form
                CssTransformer xform = new TextCssTransformer(this.cssMediaMatch, false, this.mediaTypes, this.fetcher);
                // The sheet's own URL is passed here, while inline styles pass null.
                String newCssString = xform.transformText(css, link);
                if(newCssString != null) {
                    css = newCssString;
                    cmimeType = xform.getContentType();
                    importUrls = xform.getImports();
                }
            }

            // Add, using fetcher-provided resource
            if(check) {
                // A new copy is inserted only while check is still true, that is, when the session
                // had no fresh copy and the server did not answer 304.
                if(localHeaders == null) {
                    localHeaders = new HeaderGroup();
                }
                String contentName = "Content-Type";
                if(localHeaders.containsHeader(contentName)) {
                    localHeaders.removeHeader(localHeaders.getFirstHeader(contentName));
                }
                localHeaders.addHeader(new Header(contentName, cmimeType));

                if(newCss == null) {
                    // getBytes uses the platform default charset for the text form.
                    newCss = css.getBytes();
                }

                String cl = "Content-Length";
                if(localHeaders.containsHeader(cl)) {
                    localHeaders.removeHeader(localHeaders.getFirstHeader(cl));
                }
                localHeaders.addHeader(new Header(cl, Integer.toString(newCss.length)));

                // Insert a new element into the tree
                this.output.insertResponse(this.output.getPosition(), link, cmimeType, newCss, localHeaders, this.mac, httpStatus, true);
                // sentStyles counts inserted sheets, while updatedStyles counted the 304 case
                // above.
                this.sentStyles++;
            }

            // Check for nested @imports
            if(importUrls != null) {
                // Each nested import counts toward the same 100-load limit, which also ends import
                // cycles.
                for(int i = 0; i < importUrls.length; i++) {
                    this.loadStylesheet(importUrls[i]);
                }
            }
        }
    }

    // Check style span criteria
    private boolean matchesStyle(String type, String media, String title) {
        // Decides whether a style element or stylesheet link applies: its type must be absent or
        // text/css, its media must match, and among titled sheets only the default applies. A
        // titled sheet can set defaultStyle, so calls must follow document order.
        boolean apply = false;

        // Force "text/css"
        if(type == null || type.equalsIgnoreCase("text/css")) {
            apply = true;
        }

        if(apply) {
            // Filter out non-matching styles based on media
            if(media != null) {
                // Example: with media "print, screen" and mediaTypes containing "screen", "print"
                // fails and "screen" then succeeds.
                apply = false;

                // Each comma-separated entry is reduced to its first word. For example, "screen
                // and (color)" gives "screen", and " print;x" gives "print". The entry "all"
                // always matches. Other entries must equal, ignoring case, one of the mediaTypes.
                String[] mediaSplit = media.split(",");

                for(int i = 0; i < mediaSplit.length && !apply; i++) {
                    // Remove leading/trailing spaces
                    String filter = mediaSplit[i].trim();
                    // Replace the first run of other characters with a space
                    filter = filter.replaceFirst("[^a-zA-Z0-9-]+", " ");
                    // If multiple space-separated tokens were defined
                    int firstSpaceIndex = filter.indexOf(' ');
                    if(firstSpaceIndex != -1) {
                        // Take first
                        filter = filter.substring(0, firstSpaceIndex);
                    }

                    // Style applies to all media
                    if(filter.equalsIgnoreCase("all")) {
                        apply = true;
                        continue;
                    }

                    // Match against the supported media
                    for(int j = 0; j < this.mediaTypes.length; j++) {
                        if(filter.equalsIgnoreCase(this.mediaTypes[j])) {
                            apply = true;
                            break;
                        }
                    }
                }
            }
            else {
                // Attribute was not specified. Use default filter
                apply = this.cssMediaMatch;
            }
        }

        // Example: with defaultStyle null, the first sheet titled "Blue" becomes the default and a
        // later "Red" is rejected; untitled sheets are not affected.
        if(apply && title != null) {
            // Only the default (or first titled) stylesheet applies
            if(this.defaultStyle != null && !this.defaultStyle.equals(title)) {
                // Title matching is case sensitive, unlike the type and media checks.
                apply = false;
            }
            else {
                // First encountered stylesheet
                this.defaultStyle = title;
            }
        }

        // Style doesn't apply or was unrecognized.
        return apply;
    }
}
