package net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup;

import java.io.IOException;

import net.rim.ippp.platform.core.service.protocol.http.handler.text.TextRun;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Decodes the HTML entities of raw text. One instance serves many decodes; each decode
 * replaces the previous result.
 */
public final class CharDecoder {

    private final TextRun text = new TextRun();
    private String value = "";
    private boolean literal;

    /**
     * Decodes named, decimal and hexadecimal entities in buf from offset for length chars,
     * stopping at the end of buf.
     */
    public void decode(final char[] buf, final int offset, final int length) throws IOException {
        int count = Math.max(0, Math.min(length, buf.length - offset));
        this.value = StringEscapeUtils.unescapeHtml4(new String(buf, offset, count));
        this.literal = false;
        for (int i = 0; i < this.value.length() && !this.literal; i++) {
            this.literal = this.value.charAt(i) > 0xFF;
        }
        this.text.clear();
        this.text.append(this.value.toCharArray(), this.literal);
    }

    /**
     * Returns the text decoded last.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Returns true when the text decoded last has a character above 0xFF.
     */
    public boolean isLiteral() {
        return this.literal;
    }

    /**
     * Returns the text decoded last as a run; it is reused by the next decode.
     */
    public TextRun getText() {
        return this.text;
    }
}
