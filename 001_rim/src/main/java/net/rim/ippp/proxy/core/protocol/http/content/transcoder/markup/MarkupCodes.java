package net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup;

import java.util.HashMap;

/**
 * Codes of the binary markup: HTML 4.01 element and attribute names, colours and charsets.
 */
public final class MarkupCodes {

    /** Element names; the code is the index plus TAG_BASE. */
    private static final String[] TAGS = {
        "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
        "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
        "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset", "font",
        "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html",
        "i", "iframe", "img", "input", "ins", "isindex", "kbd", "label", "legend", "li", "link",
        "map", "menu", "meta", "noframes", "noscript", "object", "ol", "optgroup", "option",
        "p", "param", "plaintext", "pre", "q", "s", "samp", "script", "select", "small", "span",
        "strike", "strong", "style", "sub", "sup", "table", "tbody", "td", "textarea", "tfoot",
        "th", "thead", "title", "tr", "tt", "u", "ul", "var", "wbr", "xmp", "embed", "noembed"
    };
    private static final int TAG_BASE = 5;

    /** Attribute names; the code is the index plus ATTRIBUTE_BASE. */
    private static final String[] ATTRIBUTES = {
        "abbr", "accept", "accept-charset", "accesskey", "action", "align", "alink", "alt",
        "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing",
        "char", "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
        "codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
        "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face", "for",
        "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv",
        "id", "ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
        "marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref",
        "noresize", "noshade", "nowrap", "object", "onblur", "onchange", "onclick",
        "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown",
        "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset", "onselect",
        "onsubmit", "onunload", "profile", "prompt", "readonly", "rel", "rev", "rows",
        "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape", "size", "span",
        "src", "standby", "start", "style", "summary", "tabindex", "target", "text", "title",
        "type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width"
    };
    private static final int ATTRIBUTE_BASE = 80;

    /** The HTML 4 colour names, each followed by its 0xRRGGBB value in hex. */
    private static final String[] COLOURS = {
        "black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff",
        "maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
        "green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
        "navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff"
    };

    private static final HashMap<String, Integer> TAG_CODES = index(TAGS, TAG_BASE);
    private static final HashMap<String, Integer> ATTRIBUTE_CODES = index(ATTRIBUTES, ATTRIBUTE_BASE);

    private MarkupCodes() {
    }

    private static HashMap<String, Integer> index(final String[] names, final int base) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], Integer.valueOf(base + i));
        }
        return map;
    }

    private static int lookup(final HashMap<String, Integer> codes, final String name) {
        Integer code = codes.get(name.toLowerCase());
        return code == null ? 0 : code.intValue();
    }

    /**
     * Returns the code of an element name, ignoring case, or 0 when it is not known.
     */
    public static int tagCode(final char[] name) {
        return name == null ? 0 : lookup(TAG_CODES, new String(name));
    }

    /**
     * Returns the element name of a code, or null when the code is not known.
     */
    public static String tagName(final int code) {
        int i = code - TAG_BASE;
        return i >= 0 && i < TAGS.length ? TAGS[i] : null;
    }

    /**
     * Returns the code of an attribute name, ignoring case, or 0 when it is null or not known.
     * The value does not change the code.
     */
    public static int attributeCode(final String name, final String value) {
        return name == null ? 0 : lookup(ATTRIBUTE_CODES, name);
    }

    /**
     * Returns a colour ("#rgb", "#rrggbb" or an HTML 4 colour name) as 0xRRGGBB, or fallback.
     */
    public static int parseLength(final String value, final int fallback) {
        if (value == null) {
            return fallback;
        }
        String hex = value.trim().toLowerCase();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
            if (hex.length() == 3) {
                hex = new String(new char[] {hex.charAt(0), hex.charAt(0), hex.charAt(1),
                        hex.charAt(1), hex.charAt(2), hex.charAt(2)});
            }
        } else {
            String name = hex;
            hex = null;
            for (int i = 0; i < COLOURS.length; i += 2) {
                if (COLOURS[i].equals(name)) {
                    hex = COLOURS[i + 1];
                }
            }
        }
        if (hex == null || hex.length() != 6) {
            return fallback;
        }
        for (int i = 0; i < 6; i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) {
                return fallback;
            }
        }
        return Integer.parseInt(hex, 16);
    }

    /**
     * Returns the encoding strings are written in: "UTF-8" when wide, else "ISO8859_1".
     */
    public static String encodingFor(final boolean wide) {
        return wide ? "UTF-8" : "ISO8859_1";
    }

    /**
     * Returns the charset attribute when given, else the charset parameter of a content-type
     * value such as "text/html; charset=utf-8", else null.
     */
    public static String charsetOf(final String content, final String charset) {
        if (charset != null && charset.trim().length() > 0) {
            return charset.trim();
        }
        if (content == null) {
            return null;
        }
        int start = content.toLowerCase().indexOf("charset=");
        if (start == -1) {
            return null;
        }
        String value = content.substring(start + "charset=".length());
        int end = value.indexOf(';');
        if (end != -1) {
            value = value.substring(0, end);
        }
        value = value.trim();
        if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
            char quote = value.charAt(0);
            end = value.indexOf(quote, 1);
            value = value.substring(1, end == -1 ? value.length() : end).trim();
        }
        return value.length() > 0 ? value : null;
    }
}
