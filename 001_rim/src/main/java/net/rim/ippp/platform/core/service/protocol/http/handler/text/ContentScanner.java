package net.rim.ippp.platform.core.service.protocol.http.handler.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.MarkupListener;

/**
 * Tokenizes HTML and reports start tags, attributes, text and end tags to a MarkupListener.
 * Comments, declarations and processing instructions are dropped. Names are lower-cased;
 * attribute values and text are passed raw.
 */
public class ContentScanner {

    /** Elements that never have content. */
    private static final String[] EMPTY_ELEMENTS = {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex",
        "link", "meta", "param", "wbr", "embed"
    };

    /** Characters readUntil can push back: its end tag plus one. */
    private static final int PUSHBACK = 64;

    private final MarkupListener listener;
    private final StringBuilder text = new StringBuilder();
    private final StringBuilder token = new StringBuilder();

    public ContentScanner(final MarkupListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the markup to its end, calling the listener. A start tag's '>' is the last
     * character read before handleTag, which is given the reader scanning goes on from.
     */
    public void scan(final Reader reader) throws IOException {
        PushbackReader in = new PushbackReader(new BufferedReader(reader), PUSHBACK);
        this.text.setLength(0);
        int c;
        while ((c = in.read()) != -1) {
            if (c != '<') {
                this.text.append((char) c);
                continue;
            }
            c = in.read();
            if (isLetter(c)) {
                flushText();
                startTag(in, c);
            } else if (c == '/') {
                c = in.read();
                if (isLetter(c)) {
                    flushText();
                    char[] name = readName(in, c);
                    skipTag(in, in.read());
                    this.listener.processTag(name);
                } else {
                    skipTag(in, c);
                }
            } else if (c == '!') {
                c = in.read();
                if (c == '-') {
                    c = in.read();
                    if (c == '-') {
                        skipComment(in);
                        continue;
                    }
                }
                skipTag(in, c);
            } else if (c == '?') {
                skipTag(in, c);
            } else {
                this.text.append('<');
                if (c != -1) {
                    in.unread(c);
                }
            }
        }
        flushText();
    }

    /**
     * Reads raw text up to endTag, matched ignoring case, and leaves the end tag unread. When
     * endTag ends with '>', its name may also be followed by white space or '/'. At the end of
     * input, returns null when required, else the text read. in must be the reader handed to
     * handleTag.
     */
    public char[] readUntil(final Reader in, final String endTag, final boolean required)
            throws IOException {
        PushbackReader reader = (PushbackReader) in;
        boolean delimited = endTag.endsWith(">");
        String stem = delimited ? endTag.substring(0, endTag.length() - 1) : endTag;
        StringBuilder content = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            content.append((char) c);
            if (!endsWith(content, stem)) {
                continue;
            }
            if (delimited) {
                int next = reader.read();
                if (next == -1) {
                    break;
                }
                reader.unread(next);
                if (next != '>' && next != '/' && !isSpace(next)) {
                    continue;
                }
            }
            int start = content.length() - stem.length();
            reader.unread(content.substring(start).toCharArray());
            content.setLength(start);
            return toChars(content);
        }
        return required ? null : toChars(content);
    }

    /**
     * Reads a script's raw text up to "</script>"; see readUntil.
     */
    public char[] readScript(final Reader in) throws IOException {
        return readUntil(in, "</script>", false);
    }

    /**
     * Reads a start tag from its name's first character through its '>', then calls
     * handleTag. At the end of input inside the tag, the tag is dropped.
     */
    private void startTag(final PushbackReader in, final int first) throws IOException {
        char[] name = readName(in, first);
        this.listener.startTag(name);
        boolean hasBody = !isEmptyElement(name);
        while (true) {
            int c = skipSpace(in);
            if (c == -1) {
                return;
            }
            if (c == '>') {
                break;
            }
            if (c == '/') {
                c = in.read();
                if (c == '>') {
                    hasBody = false;
                    break;
                }
                if (c != -1) {
                    in.unread(c);
                }
                continue;
            }
            char[] attribute = readName(in, c);
            this.listener.appendText(attribute, 0, attribute.length);
            c = skipSpace(in);
            if (c != '=') {
                if (c != -1) {
                    in.unread(c);
                }
                continue;
            }
            c = skipSpace(in);
            this.token.setLength(0);
            if (c == '"' || c == '\'') {
                int quote = c;
                while ((c = in.read()) != quote && c != -1) {
                    this.token.append((char) c);
                }
            } else {
                while (c != -1 && c != '>' && !isSpace(c)) {
                    this.token.append((char) c);
                    c = in.read();
                }
                if (c != -1) {
                    in.unread(c);
                }
            }
            char[] value = toChars(this.token);
            this.listener.handleToken(value, 0, value.length);
        }
        this.listener.handleTag(this, in, hasBody);
    }

    /**
     * Reads a lower-cased name that starts with first and ends before white space, '/', '>'
     * or '='.
     */
    private char[] readName(final PushbackReader in, final int first) throws IOException {
        this.token.setLength(0);
        int c = first;
        do {
            this.token.append(Character.toLowerCase((char) c));
            c = in.read();
        } while (c != -1 && c != '/' && c != '>' && c != '=' && !isSpace(c));
        if (c != -1) {
            in.unread(c);
        }
        return toChars(this.token);
    }

    private void flushText() {
        if (this.text.length() > 0) {
            char[] chars = toChars(this.text);
            this.text.setLength(0);
            this.listener.handleText(chars, 0, chars.length);
        }
    }

    private static boolean isEmptyElement(final char[] name) {
        String tag = new String(name);
        for (int i = 0; i < EMPTY_ELEMENTS.length; i++) {
            if (EMPTY_ELEMENTS[i].equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Skips the rest of a comment, through "-->". */
    private static void skipComment(final PushbackReader in) throws IOException {
        int dashes = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (c == '>' && dashes >= 2) {
                return;
            }
            dashes = c == '-' ? dashes + 1 : 0;
        }
    }

    /** Skips from c, the character just read, through the next '>'. */
    private static void skipTag(final PushbackReader in, int c) throws IOException {
        while (c != '>' && c != -1) {
            c = in.read();
        }
    }

    private static int skipSpace(final PushbackReader in) throws IOException {
        int c;
        do {
            c = in.read();
        } while (isSpace(c));
        return c;
    }

    private static boolean endsWith(final StringBuilder content, final String suffix) {
        int start = content.length() - suffix.length();
        if (start < 0) {
            return false;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (Character.toLowerCase(content.charAt(start + i))
                    != Character.toLowerCase(suffix.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static char[] toChars(final StringBuilder buffer) {
        char[] chars = new char[buffer.length()];
        buffer.getChars(0, chars.length, chars, 0);
        return chars;
    }

    private static boolean isLetter(final int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isSpace(final int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }
}
