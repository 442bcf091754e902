package net.rim.protocol.http.content.transcoder.vnd.rim.ucs.logging;

import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;
import net.rim.utility.logging.attribute.PaneLogAttribute;

/**
 * Logging Provider for the UCS Transcoder
 */
public class UcsTranscoderLogger extends TranscoderLogger {
  /**
   * Every entry from this logger is filed under this name, which matches the transcoder name
   * "vnd.rim.ucs".
   */
  private static final String transcoderName = "vnd.rim.ucs";

  /**
   * Not meant to be instantiated; use the static methods
   */
  protected UcsTranscoderLogger() {
  }

  /**
   * Logs a message under the UCS transcoder name
   * 
   * @param level
   *          The log level
   * @param infoDesc
   *          Information description
   */
  public static void log(final int level, final String infoDesc) {
    // Delegates to the base logger with the fixed transcoder name so that callers need not pass
    // it.
    log(level, transcoderName, infoDesc);
  }

  /**
   * Logs a pane attribute under the UCS transcoder name
   * 
   * @param pane
   *          The pane log attribute
   */
  public static void logPane(final PaneLogAttribute pane) {
    log(transcoderName, pane);
  }

  /**
   * Logs the stack trace of a throwable under the UCS transcoder name
   * 
   * @param level
   *          The log level
   * @param t
   *          The Throwable containing stack trace
   */
  public static void logStackTraceOfThrowable(final int level, final Throwable t) {
    logStackTraceOfThrowable(level, transcoderName, t);
  }
}
