package net.rim.protocol.http.content.transcoder.vnd.rim.ucs;

/**
 * RIM UCS Transcoder - concrete class for RimUcsTranscoder
 * <P>
 * The transcoder name is &quot;vnd.rim.ucs&quot;.
 */
public class Transcoder extends RimUcsTranscoder {

}
