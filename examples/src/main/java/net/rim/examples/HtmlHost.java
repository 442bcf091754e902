package net.rim.examples;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.protocol.http.content.transcoder.vnd.rim.html.Transcoder;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;

/**
 * A small host for the HTML transcoder plug-in: it hands an HTML page to the plug-in as the gateway
 * would hand it a server response, with the device's request headers, and writes what the device
 * gets to a file.
 * <p>
 * Usage: HtmlHost HTML-FILE OUTPUT-FILE PAGE-URL [header=value ...]
 */
public final class HtmlHost {
    private HtmlHost() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("Usage: HtmlHost HTML-FILE OUTPUT-FILE PAGE-URL [header=value ...]");
            return;
        }
        // The device's request
        final HttpRequest request = new HttpRequest();
        for (int i = 3; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            request.putHeader(new HttpHeader(args[i].substring(0, eq), args[i].substring(eq + 1)));
        }
        final boolean sessions = request.getHeader("x-rim-deviceid") != null && request.getHeader("x-rim-bsm-id") != null;
        if (sessions) {
            ServiceSession.getInstance().configure(20);
            ServiceSession.getInstance().start();
        }

        // The server's response, with the stream to the device
        final byte[] page = Files.readAllBytes(Paths.get(args[0]));
        final FileOutputStream device = new FileOutputStream(args[1]);
        final HttpResponse response = new HttpResponse(200, device);
        response.putHeader(new HttpHeader("Content-Type", "text/html"));
        response.putHeader(new HttpHeader("Content-Length", Integer.toString(page.length)));
        response.setContent(page);

        final Transcoder transcoder = new Transcoder();
        transcoder.setDeviceRequest(request);
        transcoder.setURL(new URL(args[2]));
        transcoder.transcodeServer(response);

        // Unless the plug-in streamed the page itself, the host sends the response
        if (!response.isContentSent()) {
            response.sendHeaders();
            device.write(response.getContent());
        }
        device.close();
        System.out.println(response.isContentSent() ? "streamed by the transcoder" : "sent by the host");
        if (sessions) {
            ServiceSession.getInstance().stop();
        }
    }
}
