package net.rim.protocol.http.content.transcoder.vnd.rim.ucs;

import java.util.HashMap;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.protocol.file.content.transcoder.TranscoderOutput;
import net.rim.protocol.file.content.transcoder.TranscoderSession;
import net.rim.protocol.file.content.transcoder.ucs.FileUcsMessage;
import net.rim.protocol.file.content.transcoder.ucs.HttpUcsMessage;
import net.rim.protocol.file.content.transcoder.ucs.UcsConverter;
import net.rim.protocol.file.content.transcoder.ucs.UcsMessage;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoderDeviceIOException;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoderException;
import net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder;
import net.rim.protocol.http.content.transcoder.utility.Profile;
import net.rim.protocol.http.content.transcoder.vnd.rim.ucs.logging.UcsTranscoderLogger;
import net.rim.shared.device.storage.DeviceStorage;
import net.rim.shared.device.storage.DeviceStorageRecord;
import net.rim.utility.filesystem.FileTypeLimits;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;

/**
 * RIM Universal Conversion Engine (UCS) Content transcoder.
 * <P>
 * By default, RimUcsTranscoder, if un-configured, transcodes the following mime-types:
 * </P>
 * <UL>
 * <LI>application/msword
 * <LI>application/mspowerpoint
 * <LI>application/vnd.ms-powerpoint
 * <LI>application/x-excel
 * <LI>application/vnd.ms-excel
 * <LI>application/pdf
 * <LI>application/vnd.wordperfect
 * <LI>application/wordperfect5.1
 * </UL>
 * <P>
 * The above list can be replaced by a transcoder parameter:
 * </P>
 * 
 * <pre>
 *   &lt;PARAMETER&gt;
 * 	 &lt;input&gt;application/msword, application/mspowerpoint&lt;/input&gt;
 *   &lt;/PARAMETER&gt;
 * </pre>
 * 
 */
public class RimUcsTranscoder extends RIMHttpContentTranscoder
    implements net.rim.protocol.file.content.transcoder.Transcoder {
  /**
   * The MIME type for UCS files
   */
  public static final String UCS_CONTENT_TYPE = "application/vnd.rim.ucs";

  /**
   * The default mime-type Accept line that UCS supports
   */
  private static final String DEFAULT_ACCEPT_LINE =
      "application/msword, "
          + "application/mspowerpoint, "
          + "application/vnd.ms-powerpoint, "
          + "application/x-excel, "
          + "application/vnd.ms-excel, "
          + "application/pdf, "
          + "application/vnd.wordperfect, "
          + "application/wordperfect5.1";

  /**
   * AcceptLine map by output mime-type
   */
  private static final HashMap acceptLineByOutput = new HashMap();

  /*
   * Static statements for settings
   */
  static {
    // This map is static, so it is shared by every transcoder instance, and setParameter
    // overwrites the entry for all of them.
    acceptLineByOutput.put(UCS_CONTENT_TYPE, DEFAULT_ACCEPT_LINE);
  }

  /**
   * The minimum required device version to support Pdf/PowerPoint rendering
   */
  private static final int renderMinVersion;

  /**
   * Initializes render minimum required version
   */
  static {
    // The default version is 4.2.2
    renderMinVersion = RimPublicProperties.getInstance().getIntProperty("Attachment.Server.render", 4002002);
  }

  /**
   * The DeviceRequest object to be transcoded
   */
  private HttpRequest request;

  /**
   * The UCS message being transcoded
   */
  private UcsMessage ucsMessage;

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#getMapOfOutputToAcceptLine()
   */
  public HashMap getMapOfOutputToAcceptLine() {
    // The shared static map itself is returned, so any change a caller makes to it affects every
    // instance.
    return acceptLineByOutput;
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#getTranscodeVersion()
   */
  public int getTranscodeVersion() {
    // UCS Transcoder's version identifier
    return 6;
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#transcodeDevice(net.rim.web.retrieval.protocol.HttpRequest)
   */
  public void transcodeDevice(final HttpRequest devicePacket) throws HttpContentTranscoderException {
    // Sets the device request to instance variable. We need to add headers to server packet
    this.request = devicePacket;
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#transcodeDevice(net.rim.web.retrieval.protocol.HttpResponse)
   */
  public void transcodeDevice(final HttpResponse devicePacket) throws HttpContentTranscoderException {
    // Uses whatever request an earlier call stored, which may be null if none was set.
    transcodeTransmission(devicePacket);
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#transcodeServer(net.rim.web.retrieval.protocol.HttpRequest)
   */
  public void transcodeServer(final HttpRequest packet) throws HttpContentTranscoderException {
    // Server's packet is also device request object
    this.request = packet;
    // The request is stored before transcoding so that device ID, resolution and the
    // HttpUcsMessage all come from this same packet.
    transcodeTransmission(packet);
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#transcodeServer(net.rim.web.retrieval.protocol.HttpResponse)
   */
  public void transcodeServer(final HttpResponse packet) throws HttpContentTranscoderException {
    transcodeTransmission(packet);
  }

  /**
   * Sets device request
   * 
   * @param request
   *          - The device request
   */
  public void setDeviceRequest(final HttpRequest request) {
    this.request = request;
  }

  /**
   * Retrieves device version from the device storage of the requesting device
   * 
   * @return The device version, or 0 if unknown
   */
  protected int getDeviceVersion() {
    // A non-null request always wins: the UCS message is consulted only when no request is set,
    // even if the request lacks the header.
    String deviceId = null;
    if (this.request != null) {
      final HttpHeader header = this.request.getHeader("x-rim-deviceid");
      if (header != null) {
        deviceId = header.getValue();
      }
    } else if (this.ucsMessage != null) {
      deviceId = this.ucsMessage.getDeviceId();
    }
    if (deviceId != null) {
      final DeviceStorage deviceStorage = DeviceStorage.getDeviceStorageFor(deviceId);
      if (deviceStorage != null) {
        final DeviceStorageRecord record = deviceStorage.get("DeviceVersion");
        if (record != null) {
          // The stored record data must be an Integer.
          return ((Integer) record.getData()).intValue();
        }
      }
    }
    // 0 is below any positive render minimum, so unknown devices never get render mode.
    return 0;
  }

  /**
   * Get transcoding resolution from either: 1. Device request: X-RIM-TRANSCODE-RESOLUTION: widthxheight : for example,
   * 240x180 2. Property Attachment.Server.ucs.resolution: widthxheight : for example, 240x180
   * 
   * @return [ width, height ], or [ -1, -1 ] if not available
   */
  protected int[] getTranscodeResolution() {
    String value = null;
    if (this.request != null) {
      final HttpHeader header = this.request.getHeader("x-rim-transcode-resolution");
      if (header != null) {
        value = header.getValue();
      }
    } else if (this.ucsMessage != null) {
      value = this.ucsMessage.getHeaderValue("x-rim-transcode-resolution");
    }
    if (value == null) {
      value = RimPublicProperties.getInstance().getProperty("Attachment.Server.ucs.resolution", null);
    }
    if (value != null) {
      int width = -1;
      int height = -1;
      try {
        // For "240x180", p is 3, giving width 240 and height 180; a leading 'x' (p of 0) or a
        // number that fails to parse yields [-1, -1]. A malformed header does not fall back to the
        // property.
        final int p = value.toUpperCase().indexOf('X');
        if (p > 0) {
          width = Integer.parseInt(value.substring(0, p));
          height = Integer.parseInt(value.substring(p + 1));
          return new int[] { width, height };
        }
      } catch (final Throwable t) {
      }
    }
    return new int[] { -1, -1 };
  }

  /**
   * @see net.rim.protocol.http.content.transcoder.RIMHttpContentTranscoder#setParameter(java.lang.String)
   */
  public void setParameter(final String input) {
    try {
      // Try to parse parameter (strip input tag non-compliantly)
      final String line = input.replaceFirst("<input>", "").replaceFirst("</input>", "");
      // A null input throws inside the try and is ignored; an empty result keeps the previous
      // accept line.
      if (line != null && line.length() != 0) {
        // If some valid setting found
        acceptLineByOutput.put(UCS_CONTENT_TYPE, line);
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Transcoding the input HTTP transmission (request or response)
   * 
   * @param transmission
   *          - The input HTTP transmission
   */
  private void transcodeTransmission(final HttpTransmission transmission) throws HttpContentTranscoderException {
    transcodeUcs(new HttpUcsMessage(this.request, transmission));
  }

  /**
   * Transcoding the input of a file transcoder session and writing to the given output
   * 
   * @param session
   *          - The file transcoder session
   * @param output
   *          - The transcoder output, which receives any device I/O failure
   */
  public void transcodeFile(final TranscoderSession session, final TranscoderOutput output) {
    try {
      transcodeUcs(new FileUcsMessage(session, output));
    } catch (final HttpContentTranscoderDeviceIOException e) {
      // Device I/O failures go to the output here; other failures were already recorded on the
      // message inside transcodeUcs.
      output.setError(e);
    }
  }

  /**
   * Transcoding the UCS message
   */
  private void transcodeUcs(final UcsMessage message) throws HttpContentTranscoderDeviceIOException {

    // Stored before the needsTranscoding check so that getDeviceVersion and getTranscodeResolution
    // can fall back to this message when no request is set.
    this.ucsMessage = message;

    if (!message.needsTranscoding()) {
      return;
    }

    final int deviceVersion = getDeviceVersion();

    // Gets content type
    final String contentType = message.getContentType();
    boolean renderMode = false;

    // Gets the command header
    final String cmd = message.getCommand();
    final UcsConverter converter;
    if (cmd != null) {
      converter = new UcsConverter(cmd);
      // This early check applies only to an explicit RENDER command.
      if ("RENDER".equals(cmd)
          && deviceVersion >= renderMinVersion && contentType != null) {
        if (contentType.equals("application/pdf") || contentType.contains("powerpoint")) {
          renderMode = true;
        }
      }
    } else {
      converter = new UcsConverter();
    }
    // Try if we can use the render mode
    if (contentType != null) {
      // Set the maximum allowed size
      final int allowedSize = FileTypeLimits.getMaxKBytes(contentType) * 1024;
      // For example, a 512 KB limit gives 524288 bytes; a limit of zero or less falls back to the
      // send size, by default 256 KB, which is 262144 bytes.
      if (allowedSize > 0) {
        converter.setMaxSize(allowedSize);
      } else {
        // Falls back to the configured maximum send size
        converter.setMaxSize(RimPublicProperties.getInstance().getIntProperty("IPPP.connection.MaxNumberOfKBytesToSend", 256)
            * 1024);
      }

      converter.setDeviceVersion(deviceVersion);

      // Now override the render mode detection from above
      if (deviceVersion >= renderMinVersion
          && (contentType.equals("application/pdf") || contentType.contains("powerpoint"))
          && (cmd == null || "RENDER".equals(cmd))) {
        // A missing command is promoted to RENDER for PDF or PowerPoint on a new enough device;
        // any other explicit command is left as is.
        converter.setCommand("RENDER");
        renderMode = true;
      }

    }

    // Gets the matched device profile name (if supplied by device request)
    final String profileName = message.getProfileName();
    if (profileName != null) {
      // Gets profile by name
      final Profile profile = Profile.getInstance(profileName);

      // Gets imagecodec bit-per-pixel
      final int bitsPerPixel = profile.getValueAsInt(0);

      // Gets resolution (either from header or from profile)
      int screenWidth = profile.getValueAsInt(5);
      int screenHeight = profile.getValueAsInt(6);
      final int[] resolution = getTranscodeResolution();
      if (resolution != null) {
        // Width and height are overridden independently; a -1 keeps the profile value.
        if (resolution[0] >= 0) {
          screenWidth = resolution[0];
        }
        if (resolution[1] >= 0) {
          screenHeight = resolution[1];
        }
      }

      // If rendering is enabled, we have some ajustments
      if (renderMode) {
        // letter size is just an estimation
        boolean landscapeOrientation;
        if (contentType != null && contentType.contains("powerpoint")) {
          landscapeOrientation = true;
        } else {
          landscapeOrientation = false;
        }

        if (landscapeOrientation) {
          // PowerPoint is forced to landscape, so a 240x320 screen becomes 320x240.
          if (screenWidth < screenHeight) {
            final int width = screenWidth;
            screenWidth = screenHeight;
            screenHeight = width;
          }
        } else {
          // Portrait letter page aspect ratio (8.5 x 11)
          screenHeight = (int) (screenWidth * 11.0 / 8.5);
        }
      }

      // Builds resolution string and sets it to UCS Command object
      final StringBuilder sb = new StringBuilder();
      // The resulting format is width x height x bits per pixel, for example "240x310x16".
      sb.append(screenWidth).append('x');
      sb.append(screenHeight).append('x');
      sb.append(bitsPerPixel);

      converter.setResolution(sb.toString());
    }

    // Gets the device ID (if supplied by device request)
    final String deviceId = message.getDeviceId();
    if (deviceId != null) {
      converter.setDeviceId(deviceId);
    }

    // Attaches the converter to the message
    message.setConverter(converter);

    // Gets the original content as byte data
    final byte[] content = message.getContent();
    // The converter stays attached, but empty or missing content leaves the message untouched.
    if (content == null || content.length == 0) {
      return;
    }

    // Converts the content to UCS format
    try {
      // The MD5 and transaction headers are set only after a successful conversion.
      converter.convert(content);

      // Set MD5 hash back to the header
      final String md5 = converter.getMd5();
      if (md5 != null) {
        message.setHeader("x-rim-as-rspparam-MD5", md5);
      }

      // Set Transaction ID to the header
      final String transID = converter.getTransactionId();
      if (transID != null) {
        message.setHeader("x-rim-as-rspparam-TransID", transID);
      }

      // Takes the transcoded output as content
      message.setContent(UCS_CONTENT_TYPE, converter.getOutput());
    } catch (final HttpContentTranscoderDeviceIOException e) {
      // Device I/O failures are rethrown so that transcodeFile can hand them to its output; every
      // other Throwable is logged and recorded on the message instead of being thrown.
      throw e;
    } catch (final Throwable e) {
      // Log the unexpected exception
      UcsTranscoderLogger.log(1, e.toString());
      UcsTranscoderLogger.logStackTraceOfThrowable(1, e);
      // Reports the failure to the message
      message.setError(e);
    }
  }
}
