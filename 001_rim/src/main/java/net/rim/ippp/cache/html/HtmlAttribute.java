package net.rim.ippp.cache.html;

/**
 * One attribute of a tag: its name (only for unknown names), its code, and either a string
 * value or a numeric one.
 */
public final class HtmlAttribute {
    public String name;
    public String value;
    public int code;
    public boolean numeric;
    public int numericValue;
    /** True when value holds characters above 0xFF. */
    public boolean literal;
}
