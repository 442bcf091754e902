/* Stand-in for the gateway host's fetch utility; not part of the product. */
package net.rim.protocol.http.content.transcoder.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HeaderGroup;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Fetches pages' resources over HTTP and resolves their URLs against the page's base URL.
 */
public class HttpFetcher {
    private static final int TIMEOUT = 5000;

    // URL -> {ETag, Last-Modified} of its last 200 response to this fetcher (one page)
    private final Hashtable validators = new Hashtable();

    private URL baseUrl;

    public HttpFetcher(final URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URL getBaseURL() {
        return this.baseUrl;
    }

    public void setBaseURL(final URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns url made absolute against the base URL, or url itself when it cannot be resolved.
     */
    public String getResolvedUrl(final String url) {
        try {
            return new URL(this.baseUrl, url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * GETs url and returns {Integer status, HeaderGroup response headers, String text, String content
     * type}, or null when the fetch fails. With check, the validators seen for url before are sent, so
     * that an unchanged resource answers 304. The text is decoded with the response's charset, else
     * charset, else ISO-8859-1.
     */
    public Object[] loadTextualUrl(final String url, final boolean check, final String charset) {
        GetMethod get = null;
        try {
            get = new GetMethod(url);
            get.setFollowRedirects(true);
            get.getParams().setSoTimeout(TIMEOUT);
            get.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
            String[] seen = (String[]) this.validators.get(url);
            if (check && seen != null) {
                if (seen[0] != null) {
                    get.setRequestHeader("If-None-Match", seen[0]);
                }
                if (seen[1] != null) {
                    get.setRequestHeader("If-Modified-Since", seen[1]);
                }
            }
            HttpClient client = new HttpClient();
            client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
            int status = client.executeMethod(get);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = get.getResponseBodyAsStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;) {
                    body.write(buf, 0, n);
                }
            }

            String contentType = null;
            String encoding = charset;
            Header typeHeader = get.getResponseHeader("Content-Type");
            if (typeHeader != null) {
                HeaderElement[] elements = typeHeader.getElements();
                if (elements.length > 0) {
                    contentType = elements[0].getName();
                    NameValuePair param = elements[0].getParameterByName("charset");
                    if (param != null && param.getValue() != null) {
                        encoding = param.getValue();
                    }
                }
            }
            String text;
            try {
                text = new String(body.toByteArray(), encoding != null ? encoding : "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
            }

            if (status == 200) {
                Header etag = get.getResponseHeader("ETag");
                Header modified = get.getResponseHeader("Last-Modified");
                if (etag == null && modified == null) {
                    this.validators.remove(url);
                } else {
                    this.validators.put(url, new String[] {etag == null ? null : etag.getValue(),
                            modified == null ? null : modified.getValue()});
                }
            }

            HeaderGroup headers = new HeaderGroup();
            headers.setHeaders(get.getResponseHeaders());
            return new Object[] {Integer.valueOf(status), headers, text, contentType};
        } catch (Exception e) {
            return null;
        } finally {
            if (get != null) {
                get.releaseConnection();
            }
        }
    }
}
