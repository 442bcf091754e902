/* Stand-in for the script compiler library; hands on to Rhino. Not part of the product. */
package net.rim.ecmascript.compiler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ImplementationVersion;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.optimizer.ClassCompiler;

/**
 * Compiles a script to Java class files with Rhino.
 */
public class Compiler {
    private static final int[] VERSION = rhinoVersion();

    private final String source;
    private final int language;
    private final PrintStream out;
    private final int flags;
    /** Class names and class file bytes, alternating, as Rhino's ClassCompiler returns them. */
    private Object[] classes = new Object[0];

    /**
     * @param source the script text
     * @param language Rhino's language version (100 for 1.0 … 150 for 1.5), 0 for its default
     * @param out where the standardized source goes when flags is 1
     * @param flags 1 to print the standardized source
     */
    public Compiler(final String source, final int language, final PrintStream out,
        final int flags) {
        this.source = source;
        this.language = language;
        this.out = out;
        this.flags = flags;
    }

    /**
     * Parses the script, prints its standardized source when asked, and compiles it.
     *
     * @return this compiler, holding the class files
     * @throws CompileError on a syntax error
     */
    public Compiler compile() throws CompileError {
        final CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(language);
        try {
            final AstRoot root = new Parser(env).parse(source, "script", 1);
            if (flags == 1) {
                out.print(root.toSource());
                out.flush();
            }
            classes = new ClassCompiler(env).compileToClassFiles(source, "script", 1, "Script");
        } catch (final RhinoException e) {
            throw new CompileError(e.getMessage());
        }
        return this;
    }

    /**
     * Writes the class files: for each, its name (writeUTF), its length (writeInt), its bytes.
     */
    public void serialize(final OutputStream stream) throws IOException {
        final DataOutputStream data = new DataOutputStream(stream);
        for (int i = 0; i < classes.length; i += 2) {
            final byte[] bytes = (byte[]) classes[i + 1];
            data.writeUTF((String) classes[i]);
            data.writeInt(bytes.length);
            data.write(bytes);
        }
        data.flush();
    }

    /**
     * Returns Rhino's major release number.
     */
    public static int getMajorVersion() {
        return VERSION[0];
    }

    /**
     * Returns Rhino's minor release number.
     */
    public static int getMinorVersion() {
        return VERSION[1];
    }

    /** Reads "Rhino 1.9.2 …"; without a manifest Rhino says "Rhino Snapshot", and 1.9 is used. */
    private static int[] rhinoVersion() {
        final Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(ImplementationVersion.get());
        if (m.find()) {
            return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        return new int[] {1, 9};
    }
}
