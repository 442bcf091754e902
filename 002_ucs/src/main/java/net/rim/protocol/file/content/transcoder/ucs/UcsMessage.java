package net.rim.protocol.file.content.transcoder.ucs;

import net.rim.protocol.http.content.transcoder.HttpContentTranscoderDeviceIOException;

/**
 * A document on its way to the device, as the UCS transcoder sees it: its content and type, the
 * device's headers, and where the converted content goes.
 */
public abstract class UcsMessage {
  /**
   * The converter attached to this message
   */
  private UcsConverter converter;

  /**
   * @return true when the message carries content whose type is not already UCS
   */
  public boolean needsTranscoding() {
    final String type = getContentType();
    return getContent() != null && type != null && !type.equals("application/vnd.rim.ucs");
  }

  /**
   * @return the media type of the content (lower case, no parameters), or null
   */
  public abstract String getContentType();

  /**
   * @return the content, or null
   */
  public abstract byte[] getContent();

  /**
   * @return the value of the named device header, or null
   */
  public abstract String getHeaderValue(String name);

  /**
   * @return the transcode command the device asked for, or null
   */
  public String getCommand() {
    return getHeaderValue("x-rim-transcode-command");
  }

  /**
   * @return the name of the device's profile, or null
   */
  public String getProfileName() {
    return getHeaderValue("profile");
  }

  /**
   * @return the device id, or null
   */
  public String getDeviceId() {
    return getHeaderValue("x-rim-deviceid");
  }

  /**
   * Attaches the converter that works on this message
   */
  public void setConverter(final UcsConverter converter) {
    this.converter = converter;
  }

  /**
   * Sets a header of the outgoing message
   */
  public abstract void setHeader(String name, String value);

  /**
   * Replaces the content and its type
   * 
   * @throws HttpContentTranscoderDeviceIOException
   *           when writing to the device fails
   */
  public abstract void setContent(String contentType, byte[] content) throws HttpContentTranscoderDeviceIOException;

  /**
   * Records that the conversion failed
   */
  public abstract void setError(Throwable t);
}
