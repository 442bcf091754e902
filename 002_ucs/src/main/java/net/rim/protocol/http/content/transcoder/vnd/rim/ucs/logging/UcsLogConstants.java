package net.rim.protocol.http.content.transcoder.vnd.rim.ucs.logging;

import net.rim.protocol.http.content.transcoder.logging.TranscoderLogConstants;

/**
 * Rim ucs Transcoder logging constants
 */

public class UcsLogConstants extends TranscoderLogConstants {

}
