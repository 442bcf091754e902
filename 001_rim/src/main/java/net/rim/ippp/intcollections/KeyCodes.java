/*
 * Named char constants for ASCII control codes and the space, plus Unicode bullet and card-suit
 * symbols, so code can use names instead of bare numbers. Any class can use them by implementing
 * the interface or through the interface name.
 */
package net.rim.ippp.intcollections;

/**
 * Gives predefined character constants for control characters and symbols.
 */
public interface KeyCodes
{

    public static final char NULL_CHAR = 0;
    public static final char BACKSPACE = 8;
    public static final char TAB = 9;
    public static final char LINE_FEED = 10;
    public static final char ESCAPE = 27;
    public static final char SPACE = 32;
    public static final char DELETE = 127;
    

    // Unicode bullet and card suit characters.
    public static final char BULLET = '\u2022';
    /**
     * The eight suit constants fill the consecutive range U+2660 to U+2667, with filled and
     * outline forms interleaved rather than grouped.
     */
    public static final char SPADE = '\u2660';
    public static final char WHITE_HEART = '\u2661';
    public static final char WHITE_DIAMOND = '\u2662';
    public static final char CLUB = '\u2663';
    public static final char WHITE_SPADE = '\u2664';
    public static final char HEART = '\u2665';
    public static final char DIAMOND = '\u2666';
    public static final char WHITE_CLUB = '\u2667';
}
