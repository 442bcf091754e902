/*
 * Turns the transcoder's binary markup output into a compact text form that tests compare as
 * strings, and supplies device header tables and a local HTTP server for pages to fetch. dump
 * walks the stream with a private Reader that decodes base-128 integers, length-prefixed fields,
 * records and LZSS-packed strings. dump also keeps the string table that later text, tag and
 * attribute references index into. serve shares one lazily started server, so every URL it returns
 * uses the same port.
 */
package net.rim.ippp.cache.html;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpServer;

import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.MarkupCodes;

/**
 * Test helpers: reads the binary markup stream back into a readable form, builds device headers and
 * serves pages on 127.0.0.1.
 */
public final class Markup {
    private static HttpServer server;

    private Markup() {
    }

    /**
     * @return device headers from name, value pairs
     */
    public static Hashtable headers(final String... pairs) {
        final Hashtable h = new Hashtable();
        // Arguments come two at a time as name then value; a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            h.put(pairs[i], pairs[i + 1]);
        }
        return h;
    }

    /**
     * Serves body under path on a server at 127.0.0.1; status 200 unless the type is a number.
     *
     * @return the absolute URL of path
     */
    public static synchronized String serve(final String path, final String type, final byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        try {
            // HttpServer throws IllegalArgumentException when the path has no context yet, so the
            // first call ignores it; removing first lets a test serve the same path again with new
            // content.
            server.removeContext(path);
        } catch (final IllegalArgumentException none) {
        }
        server.createContext(path, x -> {
            // A type made only of digits, such as "404", becomes the status code and sends no
            // Content-Type; anything else is sent as the MIME type with status 200.
            final boolean status = type.matches("\\d+");
            if (!status) {
                x.getResponseHeaders().add("Content-Type", type);
            }
            // A length of -1 tells HttpServer there is no body, so an empty array is answered
            // without a chunked stream.
            x.sendResponseHeaders(status ? Integer.parseInt(type) : 200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reads a stream written for gateway 16.7 or later.
     */
    public static String dump(final byte[] out) throws IOException {
        return dump(out, false);
    }

    /**
     * Reads the stream back: "images=N|" then elements as name[attr=value]{children}, texts in quotes,
     * records as &lt;type ...&gt;.
     *
     * @param resources whether strings carry resources (gateway versions below 16.7)
     */
    public static String dump(final byte[] out, final boolean resources) throws IOException {
        final Reader in = new Reader(out);
        final int mode = in.cint();
        // The first fixed-width field is read only to move past it; the second is the image count.
        in.fixed();
        final StringBuilder s = new StringBuilder("images=" + in.fixed() + "|");
        // Strings are numbered in the order their definitions (byte 1) appear, and later
        // references use that index, so a definition must come before its use.
        final java.util.ArrayList strings = new java.util.ArrayList();
        while (in.data.available() > 0) {
            final int b = in.data.readUnsignedByte();
            if (b == 0) {
                s.append('}');
            } else if (b == 1) {
                final String charset = in.cint() == 106 ? "UTF-8" : "ISO-8859-1";
                strings.add(new String(mode == 2 ? in.lzss(in.cint()) : in.bytes(), charset));
                if (resources) {
                    in.bytes();
                }
            } else if (b == 2) {
                s.append('"').append(strings.get(in.cint())).append('"');
            } else if (b == 255) {
                s.append(in.record());
            } else {
                // Any other byte opens an element named from the string table (4) or through
                // MarkupCodes; flag bit 4 adds a #number, bit 1 an attribute list and bit 2
                // children that a later 0 byte closes.
                s.append(b == 4 ? strings.get(in.cint()) : MarkupCodes.tagName(b));
                final int flags = in.data.readUnsignedByte();
                if ((flags & 4) != 0) {
                    s.append('#').append(in.cint());
                }
                if ((flags & 1) != 0) {
                    String sep = "[";
                    for (int code; (code = in.data.readUnsignedByte()) != 0; sep = ",") {
                        s.append(sep).append(code == 4 ? strings.get(in.cint()) : Integer.toString(code));
                        // Only code 4 and codes of 80 and up carry a value type: 0 means no value,
                        // 1 a string index, and larger types hold type/2 big-endian bytes, so type
                        // 4 with bytes 01 2C prints "=#12c".
                        if (code == 4 || code >= 80) {
                            final int type = in.data.readUnsignedByte();
                            if (type == 1) {
                                s.append('=').append(strings.get(in.cint()));
                            } else if (type > 1) {
                                long n = 0;
                                for (int i = 0; i < type / 2; i++) {
                                    n = (n << 8) | in.data.readUnsignedByte();
                                }
                                s.append("=#").append(Long.toHexString(n));
                            }
                        }
                    }
                    s.append(']');
                }
                if ((flags & 2) != 0) {
                    s.append('{');
                }
            }
        }
        return s.toString();
    }

    /**
     * Records are read through their own Reader, so their bytes never touch the bit buffer or
     * window of the main stream.
     */
    private static final class Reader {
        private final DataInputStream data;
        private final byte[] window = new byte[4096];
        private int windowPos;
        private int bits;
        private int bitCount;

        Reader(final byte[] out) {
            this.data = new DataInputStream(new ByteArrayInputStream(out));
        }

        /**
         * Each byte adds its low 7 bits, most significant group first, and a set high bit means
         * another byte follows: bytes 81 00 give (1 << 7) | 0 = 128.
         */
        int cint() throws IOException {
            int value = 0;
            int b;
            do {
                b = this.data.readUnsignedByte();
                value = (value << 7) | (b & 127);
            } while ((b & 128) != 0);
            return value;
        }

        int fixed() throws IOException {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                value = (value << 7) | (this.data.readUnsignedByte() & 127);
            }
            return value;
        }

        byte[] bytes() throws IOException {
            final byte[] b = new byte[cint()];
            this.data.readFully(b);
            return b;
        }

        /**
         * A record: type 2 (a response), 5 (an image's place), 6 (an appended image), 7 (gzipped), 8 (a bit plane).
         */
        String record() throws IOException {
            final int type = this.data.readUnsignedByte();
            final byte[] body = bytes();
            if (type == 7) {
                return "<7 gzip>";
            }
            final Reader r = new Reader(body);
            if (type == 5) {
                return "<5 #" + r.cint() + " " + new String(r.bytes()) + ">";
            }
            if (type == 8) {
                r.cint();
                return "<8 run " + r.cint() + " plane " + r.cint() + ">";
            }
            // Any type but 5, 7 and 8 reads a head (a #number for 6, otherwise a string), a MIME
            // type, content kept only as its length, a skipped field, and then two numbers.
            final String head = type == 6 ? "#" + r.cint() : new String(r.bytes());
            final byte[] mime = r.bytes();
            final int length = r.bytes().length;
            r.bytes();
            return "<" + type + " " + head + (mime.length > 0 ? " " + new String(mime) : "") + " " + r.cint()
                + " " + length + "B mac" + r.cint() + ">";
        }

        private int bit() throws IOException {
            if (this.bitCount == 0) {
                this.bits = this.data.readUnsignedByte();
                this.bitCount = 8;
            }
            return (this.bits >> --this.bitCount) & 1;
        }

        private int bits(final int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 1) | bit();
            }
            return v;
        }

        /**
         * Reads one LZSS-compressed string of length bytes; the window lasts across strings.
         */
        byte[] lzss(final int length) throws IOException {
            final byte[] out = new byte[length];
            int n = 0;
            while (n < length) {
                final byte[] run;
                // A 0 flag bit is followed by one literal byte; a 1 flag bit by a 12-bit window
                // position and a 4-bit length, so one match copies at most 15 bytes.
                if (bit() == 0) {
                    run = new byte[] {(byte) bits(8)};
                } else {
                    final int pos = bits(12);
                    run = new byte[bits(4)];
                    for (int i = 0; i < run.length; i++) {
                        // The run is filled before any of it is written back, so it reads the
                        // window as it was before this match; position 4094 with length 3 reads
                        // 4094, 4095 and then wraps to 0.
                        run[i] = this.window[(pos + i) % 4096];
                    }
                }
                for (int i = 0; i < run.length; i++) {
                    out[n++] = run[i];
                    this.window[this.windowPos] = run[i];
                    this.windowPos = (this.windowPos + 1) % 4096;
                }
            }
            // Leftover bits are dropped so that the next byte-level read in dump starts on a byte
            // boundary.
            this.bitCount = 0;
            return out;
        }
    }
}
