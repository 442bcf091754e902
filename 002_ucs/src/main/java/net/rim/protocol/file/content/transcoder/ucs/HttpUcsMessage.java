package net.rim.protocol.file.content.transcoder.ucs;

import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpTransmission;
import net.rim.web.retrieval.protocol.ProtocolUtilities;

/**
 * An HTTP request or response converted in place. Device headers come from the device request,
 * else from the transmission.
 */
public class HttpUcsMessage extends UcsMessage {
  private final HttpRequest deviceRequest;
  private final HttpTransmission transmission;

  /**
   * @param deviceRequest
   *          The device request, or null
   * @param transmission
   *          The transmission whose content is converted
   */
  public HttpUcsMessage(final HttpRequest deviceRequest, final HttpTransmission transmission) {
    this.deviceRequest = deviceRequest;
    this.transmission = transmission;
  }

  public String getContentType() {
    final HttpHeader header = this.transmission.getHeader("Content-Type");
    return header == null ? null : ProtocolUtilities.getContentType(header.getValue());
  }

  public byte[] getContent() {
    return this.transmission.getContent();
  }

  public String getHeaderValue(final String name) {
    HttpHeader header = this.deviceRequest == null ? null : this.deviceRequest.getHeader(name);
    if (header == null) {
      header = this.transmission.getHeader(name);
    }
    return header == null ? null : header.getValue();
  }

  public void setHeader(final String name, final String value) {
    this.transmission.removeHeader(name);
    this.transmission.putHeader(new HttpHeader(name, value));
  }

  public void setContent(final String contentType, final byte[] content) {
    setHeader("Content-Type", contentType);
    setHeader("Content-Length", String.valueOf(content.length));
    this.transmission.setContent(content);
  }

  /**
   * Leaves the content as it was and names the failure in the header x-rim-transcode-error
   */
  public void setError(final Throwable t) {
    setHeader("x-rim-transcode-error", t.toString());
  }
}
