/* Stand-in for the script compiler library's error; not part of the product. */
package net.rim.ecmascript.compiler;

/**
 * A script that does not compile; the message is the parser's.
 */
public class CompileError extends Exception {
    /**
     * Creates the error with its message.
     */
    public CompileError(final String message) {
        super(message);
    }
}
