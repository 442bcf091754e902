/*
 * Reads a document file, runs it through the UCS Transcoder, writes the converted bytes to the
 * output file and prints the result's headers to stdout. Each argument from the fourth on is
 * either the --file flag or a name=value header, and each header is copied into both the HTTP
 * request and the file session so either path sees it. In file mode the transcoder writes straight
 * to the output file through a TranscoderOutput. Otherwise the request goes to transcodeDevice,
 * then a 200 response holding the document goes to transcodeServer. Exit status 2 means bad
 * arguments and 1 means a failed conversion.
 */
package net.rim.examples;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;

import net.rim.protocol.file.content.transcoder.TranscoderOutput;
import net.rim.protocol.file.content.transcoder.TranscoderSession;
import net.rim.protocol.http.content.transcoder.vnd.rim.ucs.Transcoder;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;

/**
 * Runs the UCS transcoder plug-in as the gateway host would, on a document file.
 * <P>
 * Usage: UcsHost INPUT-FILE CONTENT-TYPE OUTPUT-FILE [--file] [name=value ...]
 * </P>
 * The name=value pairs are the device's headers (e.g. x-rim-deviceid, profile,
 * x-rim-transcode-command, x-rim-transcode-resolution). With --file the document goes through a
 * file transcoder session instead of an HTTP response.
 */
public final class UcsHost {
    private UcsHost() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: UcsHost INPUT-FILE CONTENT-TYPE OUTPUT-FILE [--file] [name=value ...]");
            System.exit(2);
        }
        final byte[] document = Files.readAllBytes(Paths.get(args[0]));
        final HttpRequest request = new HttpRequest();
        final TranscoderSession session = new TranscoderSession(args[1], document);
        boolean fileSession = false;
        for (int i = 3; i < args.length; i++) {
            // The split is at the first '=', so "profile=a=b" gives name "profile" and value
            // "a=b"; an argument starting with '=' has an empty name and is rejected as not a
            // header.
            final int equals = args[i].indexOf('=');
            if (args[i].equals("--file")) {
                fileSession = true;
            } else if (equals > 0) {
                request.putHeader(new HttpHeader(args[i].substring(0, equals), args[i].substring(equals + 1)));
                session.setHeader(args[i].substring(0, equals), args[i].substring(equals + 1));
            } else {
                System.err.println("Not a header: " + args[i]);
                System.exit(2);
            }
        }
        final Transcoder transcoder = new Transcoder();
        if (fileSession) {
            final TranscoderOutput output;
            // The device file is closed before the headers and error are read, and output is
            // declared outside the try so it stays usable afterwards.
            try (OutputStream device = new FileOutputStream(args[2])) {
                output = new TranscoderOutput(device);
                transcoder.transcodeFile(session, output);
            }
            for (final Map.Entry<String, String> header : output.getHeaders().entrySet()) {
                System.out.println(header.getKey() + ": " + header.getValue());
            }
            // The headers are printed even when the conversion failed.
            if (output.getError() != null) {
                System.err.println("Conversion failed: " + output.getError());
                System.exit(1);
            }
            return;
        }
        transcoder.transcodeDevice(request);
        final HttpResponse response = new HttpResponse(200, null);
        response.putHeader(new HttpHeader("Content-Type", args[1]));
        // Content-Length is the input file's size, so a 1024-byte file gives "1024".
        response.putHeader(new HttpHeader("Content-Length", String.valueOf(document.length)));
        response.setContent(document);
        transcoder.transcodeServer(response);
        // The content is taken back from the response, not from document, so whatever
        // transcodeServer set is what gets written.
        Files.write(Paths.get(args[2]), response.getContent());
        for (final Enumeration e = response.getHeaders(); e.hasMoreElements();) {
            final HttpHeader header = (HttpHeader) e.nextElement();
            System.out.println(header.getName() + ": " + header.getCombinedValues());
        }
        // Only the error header set by the transcoder makes the exit status 1.
        if (response.getHeader("x-rim-transcode-error") != null) {
            System.exit(1);
        }
    }
}
