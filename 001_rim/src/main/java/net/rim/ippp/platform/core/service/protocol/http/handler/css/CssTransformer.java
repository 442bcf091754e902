package net.rim.ippp.platform.core.service.protocol.http.handler.css;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.rim.device.api.util.server.DataBuffer;
import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;

import org.htmlunit.cssparser.dom.AbstractCSSRuleImpl;
import org.htmlunit.cssparser.dom.CSSCharsetRuleImpl;
import org.htmlunit.cssparser.dom.CSSFontFaceRuleImpl;
import org.htmlunit.cssparser.dom.CSSImportRuleImpl;
import org.htmlunit.cssparser.dom.CSSMediaRuleImpl;
import org.htmlunit.cssparser.dom.CSSRuleListImpl;
import org.htmlunit.cssparser.dom.CSSStyleDeclarationImpl;
import org.htmlunit.cssparser.dom.CSSStyleRuleImpl;
import org.htmlunit.cssparser.dom.CSSStyleSheetImpl;
import org.htmlunit.cssparser.dom.CSSValueImpl;
import org.htmlunit.cssparser.dom.MediaListImpl;
import org.htmlunit.cssparser.dom.Property;
import org.htmlunit.cssparser.parser.CSSErrorHandler;
import org.htmlunit.cssparser.parser.CSSOMParser;
import org.htmlunit.cssparser.parser.CSSParseException;
import org.htmlunit.cssparser.parser.InputSource;
import org.htmlunit.cssparser.parser.LexicalUnit;
import org.htmlunit.cssparser.parser.media.MediaQuery;

/**
 * Rewrites a style sheet for the device. Top-level rules are kept; an @media block is kept (its rules
 * standing in its place) only when one of its media is "all" or one the device accepts; an @import
 * whose media do not match is dropped, and the others are inlined or kept as the subclass decides.
 * Relative URLs are made absolute against the sheet's URL, else the page's.
 */
public abstract class CssTransformer {

    private final boolean defaultMedia;
    private final boolean inlineImports;
    private final String[] media;
    private final HttpFetcher fetcher;
    private final Vector imports = new Vector();

    /**
     * @param defaultMedia whether the device's default medium is accepted (used when no media are given)
     * @param inlineImports whether @import rules are fetched and replaced by their sheet's rules
     * @param media the media the device accepts
     * @param fetcher fetches imported sheets and resolves against the page
     */
    protected CssTransformer(final boolean defaultMedia, final boolean inlineImports, final String[] media, final HttpFetcher fetcher) {
        this.defaultMedia = defaultMedia;
        this.inlineImports = inlineImports;
        this.media = (media != null) ? media : new String[0];
        this.fetcher = fetcher;
    }

    /**
     * Returns the kept rules as text, one rule a line, or null when the sheet cannot be parsed.
     * A null baseUrl resolves against the page.
     */
    public String transformText(final String css, final String baseUrl) {
        List rules = this.transform(css, baseUrl);
        if(rules == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for(Iterator i = rules.iterator(); i.hasNext();) {
            if(text.length() > 0) {
                text.append('\n');
            }
            text.append(((AbstractCSSRuleImpl) i.next()).getCssText());
        }
        return text.toString();
    }

    /**
     * Returns the kept style rules in binary form, or null when the sheet cannot be parsed: the
     * number of rules, then per rule its selector, its number of declarations and per declaration
     * its property, value and important flag (strings length-prefixed UTF-8).
     */
    public byte[] transformBinary(final byte[] css, final String baseUrl) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(css)).toString();
        }
        catch(CharacterCodingException e) {
            text = new String(css, StandardCharsets.ISO_8859_1);
        }
        List rules = this.transform(text, baseUrl);
        if(rules == null) {
            return null;
        }
        Vector styles = new Vector();
        for(Iterator i = rules.iterator(); i.hasNext();) {
            Object rule = i.next();
            if(rule instanceof CSSStyleRuleImpl) {
                styles.add(rule);
            }
        }
        DataBuffer out = new DataBuffer();
        out.writeCompressedInt(styles.size());
        for(int i = 0; i < styles.size(); i++) {
            CSSStyleRuleImpl rule = (CSSStyleRuleImpl) styles.elementAt(i);
            out.writeByteArray(rule.getSelectorText().getBytes(StandardCharsets.UTF_8));
            List properties = rule.getStyle().getProperties();
            out.writeCompressedInt(properties.size());
            for(Iterator j = properties.iterator(); j.hasNext();) {
                Property p = (Property) j.next();
                out.writeByteArray(p.getName().getBytes(StandardCharsets.UTF_8));
                String value = (p.getValue() != null) ? p.getValue().getCssText() : "";
                out.writeByteArray(value.getBytes(StandardCharsets.UTF_8));
                out.writeByte(p.isImportant() ? 1 : 0);
            }
        }
        return out.toArray();
    }

    /**
     * Returns the absolute URLs of the @import rules kept by the last transform (empty when none).
     */
    public String[] getImports() {
        String[] urls = new String[this.imports.size()];
        this.imports.copyInto(urls);
        return urls;
    }

    /**
     * Returns the MIME type of this transformer's output.
     */
    public abstract String getContentType();

    private List transform(final String css, final String baseUrl) {
        this.imports.clear();
        HashSet chain = new HashSet();
        if(baseUrl != null) {
            chain.add(baseUrl);
        }
        return this.parse(css, baseUrl, chain);
    }

    // Parses a sheet and returns its kept rules; chain holds the sheets being inlined (no cycles)
    private List parse(final String css, final String baseUrl, final HashSet chain) {
        final boolean[] failed = new boolean[1];
        CSSOMParser parser = new CSSOMParser();
        parser.setErrorHandler(new CSSErrorHandler() {
            public void warning(final CSSParseException e) {
            }

            public void error(final CSSParseException e) {
            }

            public void fatalError(final CSSParseException e) {
                failed[0] = true;
            }
        });
        CSSStyleSheetImpl sheet;
        try {
            sheet = parser.parseStyleSheet(new InputSource(new StringReader(css)), baseUrl);
        }
        catch(IOException | RuntimeException e) {
            return null;
        }
        if(sheet == null || failed[0]) {
            return null;
        }
        Vector kept = new Vector();
        this.keep(sheet.getCssRules(), baseUrl, kept, chain);
        return kept;
    }

    private void keep(final CSSRuleListImpl rules, final String baseUrl, final Vector kept, final HashSet chain) {
        for(Iterator i = rules.getRules().iterator(); i.hasNext();) {
            AbstractCSSRuleImpl rule = (AbstractCSSRuleImpl) i.next();
            if(rule instanceof CSSMediaRuleImpl) {
                CSSMediaRuleImpl block = (CSSMediaRuleImpl) rule;
                if(this.accepts(block.getMediaList())) {
                    this.keep(block.getCssRules(), baseUrl, kept, chain);
                }
            }
            else if(rule instanceof CSSImportRuleImpl) {
                CSSImportRuleImpl imp = (CSSImportRuleImpl) rule;
                if(!this.accepts(imp.getMedia())) {
                    continue;
                }
                String url = this.resolve(imp.getHref(), baseUrl);
                if(!this.inlineImports) {
                    this.imports.add(url);
                    kept.add(new CSSImportRuleImpl(null, null, url, imp.getMedia()));
                }
                else if(this.fetcher != null && chain.add(url)) {
                    Object[] info = this.fetcher.loadTextualUrl(url, false, null);
                    if(info != null && ((Integer) info[0]).intValue() == 200 && info[2] != null) {
                        List sub = this.parse((String) info[2], url, chain);
                        if(sub != null) {
                            kept.addAll(sub);
                        }
                    }
                    chain.remove(url);
                }
            }
            else if(!(rule instanceof CSSCharsetRuleImpl)) {
                // The sheet is re-encoded by its user, so its @charset no longer holds
                if(rule instanceof CSSStyleRuleImpl) {
                    this.resolveUrls(((CSSStyleRuleImpl) rule).getStyle(), baseUrl);
                }
                else if(rule instanceof CSSFontFaceRuleImpl) {
                    this.resolveUrls(((CSSFontFaceRuleImpl) rule).getStyle(), baseUrl);
                }
                kept.add(rule);
            }
        }
    }

    // True when one of the media is "all" or accepted; no media list means the default medium
    private boolean accepts(final MediaListImpl list) {
        if(list == null || list.getLength() == 0) {
            return this.defaultMedia;
        }
        for(int i = 0; i < list.getLength(); i++) {
            MediaQuery query = list.mediaQuery(i);
            String medium = query.getMedia();
            boolean match = medium == null || medium.equalsIgnoreCase("all");
            for(int j = 0; j < this.media.length && !match; j++) {
                match = medium.equalsIgnoreCase(this.media[j]);
            }
            if(match != query.isNot()) {
                return true;
            }
        }
        return false;
    }

    private void resolveUrls(final CSSStyleDeclarationImpl style, final String baseUrl) {
        if(style == null) {
            return;
        }
        for(Iterator i = style.getProperties().iterator(); i.hasNext();) {
            this.resolveUrls(((Property) i.next()).getValue(), baseUrl);
        }
    }

    private void resolveUrls(final CSSValueImpl value, final String baseUrl) {
        if(value == null) {
            return;
        }
        if(value.getValue() instanceof List) {
            for(int i = 0; i < value.getLength(); i++) {
                this.resolveUrls(value.item(i), baseUrl);
            }
        }
        else if(value.getLexicalUnitType() == LexicalUnit.LexicalUnitType.URI) {
            String url = value.getStringValue();
            String resolved = this.resolve(url, baseUrl);
            if(!resolved.equals(url)) {
                value.setCssText("url(\"" + resolved.replace("\"", "%22") + "\")");
            }
        }
    }

    private String resolve(final String url, final String baseUrl) {
        if(baseUrl == null) {
            return (this.fetcher != null) ? this.fetcher.getResolvedUrl(url) : url;
        }
        try {
            return new URL(new URL(baseUrl), url).toString();
        }
        catch(MalformedURLException e) {
            return url;
        }
    }
}
