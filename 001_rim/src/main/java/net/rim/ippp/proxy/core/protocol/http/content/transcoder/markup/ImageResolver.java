package net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.protocol.http.content.transcoder.utility.ImageResult;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Resolves a page's image URLs and fetches them in the background, at most x-rim-image-threshold
 * of them per page.
 */
public class ImageResolver {

    private static final int THREADS = 4;
    private static final int MAX_PLANES = 4;
    private static final HttpClient CLIENT;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, r -> {
        final Thread thread = new Thread(r, "image-fetch");
        thread.setDaemon(true);
        return thread;
    });

    static {
        final MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        final HttpConnectionManagerParams params = manager.getParams();
        final int millis = (int) TranscoderUtil.timeoutMillis(fetchTimeout());
        params.setDefaultMaxConnectionsPerHost(THREADS);
        params.setConnectionTimeout(millis);
        params.setSoTimeout(millis);
        CLIENT = new HttpClient(manager);
    }

    private URL baseUrl;
    private final int threshold;
    private int started;
    private int taken;
    private final BlockingQueue<ImageResult> results = new LinkedBlockingQueue<ImageResult>();

    /**
     * @param baseUrl the page's URL, against which relative image URLs resolve
     * @param headers the device's request headers, with lower-case names
     */
    public ImageResolver(final URL baseUrl, final Hashtable headers) {
        this.baseUrl = baseUrl;
        int limit = Integer.MAX_VALUE;
        final Object value = headers != null ? headers.get("x-rim-image-threshold") : null;
        if (value != null) {
            try {
                limit = Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                // no limit
            }
        }
        this.threshold = limit;
    }

    /**
     * Sets the URL that relative image URLs resolve against (a page's base element).
     */
    public void setBaseURL(final URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns url made absolute against the base URL, or url unchanged when it cannot be resolved.
     */
    public String resolve(final String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(this.baseUrl, url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * True when url resolves to http or https and the image threshold is not reached; the fetch
     * is then started in the background and its result comes from nextResult.
     */
    public boolean isFetchable(final String url) {
        final String resolved = resolve(url);
        if (resolved == null || this.started >= this.threshold
                || !(resolved.startsWith("http:") || resolved.startsWith("https:"))) {
            return false;
        }
        this.started++;
        POOL.execute(() -> fetch(url, resolved));
        return true;
    }

    /**
     * True while a started fetch has a result not yet taken by nextResult.
     */
    public boolean hasPending() {
        return this.taken < this.started;
    }

    /**
     * Waits up to millis for the next finished fetch; null on time-out.
     */
    public ImageResult nextResult(final long millis) {
        try {
            final ImageResult result = this.results.poll(Math.max(millis, 0), TimeUnit.MILLISECONDS);
            if (result != null) {
                this.taken++;
            }
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * The time allowed for fetching a page's images, in seconds.
     */
    public int getFetchTimeout() {
        return fetchTimeout();
    }

    private static int fetchTimeout() {
        return RimPublicProperties.getInstance().getIntProperty(
                "application.handler.html.images.FetchTimeout", 30);
    }

    /**
     * Fetches url and queues its result under location. A failure queues status 0 and no data.
     */
    private void fetch(final String location, final String url) {
        ImageResult result = new ImageResult(location, 0, null, null, null, null);
        GetMethod get = null;
        try {
            get = new GetMethod(url);
            get.setFollowRedirects(true);
            // A fresh state per fetch, so no cookies pass between pages or devices.
            final int status = CLIENT.executeMethod(null, get, new HttpState());
            final InputStream in = get.getResponseBodyAsStream();
            final byte[] data = in != null ? in.readAllBytes() : new byte[0];
            final Header type = get.getResponseHeader("Content-Type");
            final HeaderGroup headers = new HeaderGroup();
            headers.setHeaders(get.getResponseHeaders());
            result = new ImageResult(location, status,
                    type != null ? type.getValue() : "application/octet-stream", data, headers,
                    bitPlaneOffsets(data));
        } catch (IOException | RuntimeException e) {
            // The empty result tells the rewriter this image failed.
        } finally {
            if (get != null) {
                get.releaseConnection();
            }
            this.results.add(result);
        }
    }

    /**
     * For a progressive JPEG with two or more scans, returns {0, s2, ..., data.length} where si is
     * the offset of the i-th scan (SOS marker), with at most four planes after the first scan;
     * otherwise null.
     */
    private static int[] bitPlaneOffsets(final byte[] data) {
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            return null;
        }
        boolean progressive = false;
        final int[] scans = new int[MAX_PLANES + 1];
        int count = 0;
        int i = 2;
        while (i + 3 < data.length && count < scans.length) {
            final int marker = data[i + 1] & 0xFF;
            if ((data[i] & 0xFF) != 0xFF || marker == 0 || marker == 0xFF
                    || (marker >= 0xD0 && marker <= 0xD7)) {
                // Entropy-coded data, a stuffed byte, fill or a restart marker
                i++;
                continue;
            }
            if (marker == 0xD9) {
                break;
            }
            if (marker == 0xC2) {
                progressive = true;
            } else if (marker == 0xDA) {
                scans[count++] = i;
            }
            // Skip the marker segment (its length counts the two length bytes)
            i += 2 + (((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF));
        }
        if (!progressive || count < 2) {
            return null;
        }
        final int[] offsets = new int[count + 1];
        System.arraycopy(scans, 1, offsets, 1, count - 1);
        offsets[count] = data.length;
        return offsets;
    }
}
