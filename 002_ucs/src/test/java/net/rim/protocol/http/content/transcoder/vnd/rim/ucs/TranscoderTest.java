/*
 * Exercises the UCS Transcoder through its three entry points: a device call followed by a server
 * call on HTTP messages, and a file session that writes to an output. Each test checks the
 * resulting content type, the MD5 and TransID headers, and the packed body that unpack reads back
 * field by field. setUp defines profile "t" and stores a device version under each of the ids
 * "new" and "old". tearDown clears every system property a test may set. Failures are checked in
 * one of two forms: as unchanged content plus an error header, or as an error recorded on the file
 * output, with stderr captured so the logger's lines can be read.
 */
package net.rim.protocol.http.content.transcoder.vnd.rim.ucs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import net.rim.protocol.file.content.transcoder.TranscoderOutput;
import net.rim.protocol.file.content.transcoder.TranscoderSession;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoderDeviceIOException;
import net.rim.protocol.http.content.transcoder.vnd.rim.ucs.logging.UcsTranscoderLogger;
import net.rim.shared.device.storage.DeviceStorage;
import net.rim.utility.logging.attribute.PaneLogAttribute;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TranscoderTest {
  private static final String UCS = "application/vnd.rim.ucs";
  private static final String PDF = "application/pdf";
  private static final String DOC = "%PDF-1.4 body";
  /**
   * These are all the system properties the tests set. They are process-wide, so tearDown must
   * clear each one or a limit or resolution would carry into later tests.
   */
  private static final String[] PROPERTIES = { "Profile.t", "FileTypeLimits.application/pdf",
      "IPPP.connection.MaxNumberOfKBytesToSend", "Attachment.Server.ucs.resolution" };

  @Before
  public void setUp() {
    // The tests expect this profile to yield the resolution 240x320x16 whenever no header or
    // property overrides it.
    System.setProperty("Profile.t", "16,0,0,0,0,240,320");
    // Each version comes back in the unpacked body for its id. A request with no device id gives 0
    // instead, as the no-header cases show.
    DeviceStorage.getDeviceStorageFor("new").put("DeviceVersion", 5000000);
    DeviceStorage.getDeviceStorageFor("old").put("DeviceVersion", 4000000);
  }

  @After
  public void tearDown() {
    for (final String name : PROPERTIES) {
      System.clearProperty(name);
    }
  }

  /**
   * Headers come in name, value pairs, and an odd count throws ArrayIndexOutOfBoundsException on
   * headers[i + 1]. The same object is returned so construction can be chained.
   */
  private static <T extends HttpTransmission> T with(final T t, final String... headers) {
    for (int i = 0; i < headers.length; i += 2) {
      t.putHeader(new HttpHeader(headers[i], headers[i + 1]));
    }
    return t;
  }

  /** The host's calls: the device request, then the server's response carrying the document. */
  private static HttpResponse serve(final String type, final byte[] doc, final String... device) throws Exception {
    // The device request is given first, so that its device id and profile are used when the later
    // response is converted, as the old-device test shows.
    final Transcoder transcoder = new Transcoder();
    transcoder.transcodeDevice(with(new HttpRequest(), device));
    final HttpResponse response = with(new HttpResponse(200, null), "Content-Type", type);
    response.setContent(doc);
    transcoder.transcodeServer(response);
    return response;
  }

  /**
   * Sends DOC, fails unless the response was turned into UCS, and returns the unpacked fields.
   */
  private static String serve(final String type, final String... device) throws Exception {
    final HttpResponse response = serve(type, DOC.getBytes(StandardCharsets.ISO_8859_1), device);
    assertEquals(UCS, response.getHeader("Content-Type").getValue());
    return unpack(response.getContent());
  }

  /** command|resolution|device id|device version|document */
  private static String unpack(final byte[] ucs) throws IOException {
    // Reads three modified-UTF strings, a four-byte int, and then the remaining bytes. ISO-8859-1
    // maps each byte to one char, so the tail compares equal to DOC.
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(ucs));
    return in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF() + "|" + in.readInt() + "|"
        + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  /**
   * System.err is restored in finally even if the runnable throws. Any exception still propagates
   * to the caller.
   */
  private static String stderrOf(final ThrowingRunnable run) throws Throwable {
    final PrintStream err = System.err;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(bytes, true));
    try {
      run.run();
    } finally {
      System.setErr(err);
    }
    return bytes.toString();
  }

  @Test
  public void serverResponseBecomesUcsWithDeviceRequestHeaders() throws Exception {
    final byte[] doc = DOC.getBytes(StandardCharsets.ISO_8859_1);
    final HttpResponse response = serve(PDF, doc, "x-rim-deviceid", "old", "profile", "t");
    assertEquals(UCS, response.getHeader("Content-Type").getValue());
    // The digest is taken over the original document bytes, not over the UCS output.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(doc)),
        response.getHeader("x-rim-as-rspparam-MD5").getValue());
    assertTrue(response.getHeader("x-rim-as-rspparam-TransID").getValue().length() > 0);
    // For an old device the command field is empty and the version is 4000000.
    assertEquals("|240x320x16|old|4000000|" + DOC, unpack(response.getContent()));
  }

  @Test
  public void serverRequestAndDeviceResponseConvert() throws Exception {
    final HttpRequest request = with(new HttpRequest(), "Content-Type", "application/msword", "x-rim-deviceid", "new");
    request.setContent(DOC.getBytes(StandardCharsets.ISO_8859_1));
    new Transcoder().transcodeServer(request);
    // This request has no profile or resolution header, so the resolution field is empty. The
    // response below carries no headers at all, which gives an empty id and version 0.
    assertEquals("||new|5000000|" + DOC, unpack(request.getContent()));
    final HttpResponse response = with(new HttpResponse(200, null), "Content-Type", "application/x-excel");
    response.setContent(DOC.getBytes(StandardCharsets.ISO_8859_1));
    new Transcoder().transcodeDevice(response);
    assertEquals("|||0|" + DOC, unpack(response.getContent()));
  }

  @Test
  public void fileSessionConvertsToOutput() throws Exception {
    final TranscoderSession session = new TranscoderSession("application/msword", DOC.getBytes(StandardCharsets.ISO_8859_1));
    session.setHeader("x-rim-deviceid", "new");
    session.setHeader("profile", "t");
    // The file session's headers act as the device headers. 100x200 replaces the profile's size,
    // but the depth 16 still comes from the profile.
    session.setHeader("x-rim-transcode-resolution", "100x200");
    final ByteArrayOutputStream device = new ByteArrayOutputStream();
    final TranscoderOutput output = new TranscoderOutput(device);
    new Transcoder().transcodeFile(session, output);
    final Map<String, String> headers = output.getHeaders();
    assertEquals(UCS, headers.get("Content-Type"));
    assertTrue(headers.containsKey("x-rim-as-rspparam-MD5") && headers.containsKey("x-rim-as-rspparam-TransID"));
    assertEquals("|100x200x16|new|5000000|" + DOC, unpack(device.toByteArray()));
    assertNull(output.getError());
  }

  @Test
  public void parameterReplacesAcceptLine() {
    final Transcoder transcoder = new Transcoder();
    final HashMap map = transcoder.getMapOfOutputToAcceptLine();
    final String before = (String) map.get(UCS);
    assertTrue(before.contains(PDF) && before.contains("application/msword"));
    try {
      // The replacement is visible to a fresh Transcoder, so the accept line is shared across
      // instances. It is restored in finally so the other tests keep the full list.
      transcoder.setParameter("<input>application/pdf</input>");
      assertEquals(PDF, new Transcoder().getMapOfOutputToAcceptLine().get(UCS));
    } finally {
      transcoder.setParameter(before);
    }
    assertEquals(6, transcoder.getTranscodeVersion());
  }

  @Test
  public void loggerFilesUnderTranscoderName() throws Throwable {
    final String log = stderrOf(() -> {
      UcsTranscoderLogger.log(1, "one");
      UcsTranscoderLogger.logPane(new PaneLogAttribute("pane"));
      UcsTranscoderLogger.logStackTraceOfThrowable(2, new IOException("boom"));
    });
    // Each line reads "[level] vnd.rim.ucs: message". A pane is logged at level 3, and a throwable
    // at its level followed by its stack frames.
    assertTrue(log, log.contains("[1] vnd.rim.ucs: one") && log.contains("[3] vnd.rim.ucs: pane")
        && log.contains("[2] vnd.rim.ucs: java.io.IOException: boom\n\tat "));
  }

  @Test
  public void renderModeOnNewDevices() throws Exception {
    // New devices get RENDER. The expected size is 240x310 for PDF and 320x240 for PowerPoint,
    // whereas an explicit command keeps the profile's 240x320 and passes TEXT through unchanged.
    assertEquals("RENDER|240x310x16|new|5000000|" + DOC, serve(PDF, "x-rim-deviceid", "new", "profile", "t"));
    assertEquals("RENDER|320x240x16|new|5000000|" + DOC,
        serve("application/vnd.ms-powerpoint", "x-rim-deviceid", "new", "profile", "t"));
    assertEquals("TEXT|240x320x16|new|5000000|" + DOC,
        serve(PDF, "x-rim-deviceid", "new", "profile", "t", "x-rim-transcode-command", "TEXT"));
    assertEquals("RENDER|240x320x16|new|5000000|" + DOC,
        serve("application/msword", "x-rim-deviceid", "new", "profile", "t", "x-rim-transcode-command", "RENDER"));
  }

  @Test
  public void resolutionFromHeaderElsePropertyElseProfile() throws Exception {
    // A valid header wins over the property, and the property wins over the profile. A malformed
    // header such as "x200" falls back to the profile's 240x320, not to the 300x400 property.
    System.setProperty("Attachment.Server.ucs.resolution", "300x400");
    assertEquals("|300x400x16||0|" + DOC, serve(PDF, "profile", "t"));
    assertEquals("|100x200x16||0|" + DOC, serve(PDF, "profile", "t", "x-rim-transcode-resolution", "100x200"));
    assertEquals("|240x320x16||0|" + DOC, serve(PDF, "profile", "t", "x-rim-transcode-resolution", "x200"));
  }

  @Test
  public void sizeLimitFromTypeElseSendSize() throws Throwable {
    // Limits are in kilobytes. The PDF type limit of 1 lets 1024 bytes through but not 1025. The
    // msword type has no type limit, so the send limit of 2 applies: 2048 bytes pass and 2049
    // fail.
    System.setProperty("FileTypeLimits.application/pdf", "1");
    System.setProperty("IPPP.connection.MaxNumberOfKBytesToSend", "2");
    assertEquals(UCS, serve(PDF, new byte[1024]).getHeader("Content-Type").getValue());
    final HttpResponse[] failed = new HttpResponse[1];
    // A one-element array lets the lambda hand the response out.
    final String log = stderrOf(() -> failed[0] = serve(PDF, new byte[1025]));
    assertTrue(log, log.startsWith("[1] vnd.rim.ucs: java.io.IOException") && log.contains("\tat "));
    // After the failure the type and content are left as they were and no MD5 header is added. The
    // exception's toString goes into x-rim-transcode-error, and the log line is at level 1 with a
    // stack trace.
    assertEquals(PDF, failed[0].getHeader("Content-Type").getValue());
    assertEquals(1025, failed[0].getContent().length);
    assertNull(failed[0].getHeader("x-rim-as-rspparam-MD5"));
    assertTrue(failed[0].getHeader("x-rim-transcode-error").getValue().startsWith("java.io.IOException"));
    assertEquals(UCS, serve("application/msword", new byte[2048]).getHeader("Content-Type").getValue());
    stderrOf(() -> failed[0] = serve("application/msword", new byte[2049]));
    assertTrue(failed[0].getHeader("x-rim-transcode-error") != null);
  }

  @Test
  public void fileFailuresGoToOutput() throws Throwable {
    System.setProperty("FileTypeLimits.application/pdf", "1");
    final TranscoderOutput tooBig = new TranscoderOutput(new ByteArrayOutputStream());
    // Here the size failure is recorded on the output as the plain IOException.
    stderrOf(() -> new Transcoder().transcodeFile(new TranscoderSession(PDF, new byte[1025]), tooBig));
    assertTrue(tooBig.getError() instanceof IOException);
    // Every write fails, so setContent's wrapped HttpContentTranscoderDeviceIOException is what
    // ends up on the output.
    final TranscoderOutput broken = new TranscoderOutput(new OutputStream() {
      public void write(final int b) throws IOException {
        throw new IOException("device gone");
      }
    });
    new Transcoder().transcodeFile(new TranscoderSession(PDF, new byte[10]), broken);
    assertTrue(broken.getError() instanceof HttpContentTranscoderDeviceIOException);
  }

  @Test
  public void emptyOrUcsContentLeftAsIs() throws Exception {
    // A zero-length body keeps its PDF type.
    final HttpResponse empty = serve(PDF, new byte[0]);
    assertEquals(PDF, empty.getHeader("Content-Type").getValue());
    // The parameter is dropped when the type is compared, so this is already UCS: the header stays
    // unchanged and no MD5 is added.
    final HttpResponse ucs = serve(UCS + "; x=1", new byte[10]);
    assertEquals(UCS + "; x=1", ucs.getHeader("Content-Type").getValue());
    assertNull(ucs.getHeader("x-rim-as-rspparam-MD5"));
  }
}
