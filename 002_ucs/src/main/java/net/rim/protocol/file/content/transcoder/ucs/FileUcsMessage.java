/*
 * Adapts a file transcoder session to UcsMessage. The content type, content and device headers are
 * read from the session, while headers, converted content and errors go to the output. Unlike the
 * HTTP form, nothing is changed in place.
 */
package net.rim.protocol.file.content.transcoder.ucs;

import java.io.IOException;

import net.rim.protocol.file.content.transcoder.TranscoderOutput;
import net.rim.protocol.file.content.transcoder.TranscoderSession;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoderDeviceIOException;

/**
 * A document of a file transcoder session; the converted content is written to the session's output.
 */
public class FileUcsMessage extends UcsMessage {
  private final TranscoderSession session;
  private final TranscoderOutput output;

  public FileUcsMessage(final TranscoderSession session, final TranscoderOutput output) {
    this.session = session;
    this.output = output;
  }

  public String getContentType() {
    return this.session.getContentType();
  }

  public byte[] getContent() {
    return this.session.getContent();
  }

  public String getHeaderValue(final String name) {
    return this.session.getHeaderValue(name);
  }

  public void setHeader(final String name, final String value) {
    this.output.setHeader(name, value);
  }

  /**
   * Only Content-Type is set here, not Content-Length, and it is set before the bytes are written.
   * An IOException from the output stream is rethrown as HttpContentTranscoderDeviceIOException,
   * the device-write failure named in UcsMessage.
   */
  public void setContent(final String contentType, final byte[] content) throws HttpContentTranscoderDeviceIOException {
    this.output.setHeader("Content-Type", contentType);
    try {
      this.output.getOutputStream().write(content);
    } catch (final IOException e) {
      throw new HttpContentTranscoderDeviceIOException(e);
    }
  }

  public void setError(final Throwable t) {
    this.output.setError(t);
  }
}
