/* Stand-in for the gateway host's file transcoder API; not part of the product. */
package net.rim.protocol.file.content.transcoder;

/**
 * A transcoder for file sessions: reads the session's document and writes the result to the output.
 */
public interface Transcoder {
    void transcodeFile(TranscoderSession session, TranscoderOutput output);
}
