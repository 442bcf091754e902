/* Stand-in for the YK text compression library's encode option; not part of the product. */
package net.rim.compress;

/**
 * One encoder option: option 0 is the minimum symbol length, the fewest bytes worth compressing.
 */
public class YKEncodeOption {
    final int option;
    final int value;

    /**
     * Creates the option with its value.
     */
    public YKEncodeOption(final int option, final int value) {
        this.option = option;
        this.value = value;
    }
}
