/* Stand-in for the document conversion server that the UCS transcoder hands documents to; not part of the product. */
package net.rim.protocol.file.content.transcoder.ucs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Converts one document. The output is a plain container: command, resolution, device id (each
 * written with writeUTF, empty when not set), the device version (writeInt), then the document's
 * bytes.
 */
public class UcsConverter {
    private String command;
    private String resolution;
    private String deviceId;
    private int deviceVersion;
    private int maxSize = Integer.MAX_VALUE;
    private String md5;
    private String transactionId;
    private byte[] output;

    public UcsConverter() {
    }

    public UcsConverter(final String command) {
        this.command = command;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    /**
     * @param resolution width x height x bits per pixel, e.g. "240x310x16"
     */
    public void setResolution(final String resolution) {
        this.resolution = resolution;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceVersion(final int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * @param maxSize the largest document, in bytes, that convert accepts
     */
    public void setMaxSize(final int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Converts the document; afterwards getOutput, getMd5 and getTransactionId give the result.
     *
     * @throws IOException when the document is above the maximum size
     */
    public void convert(final byte[] content) throws IOException, GeneralSecurityException {
        if (content.length > this.maxSize) {
            throw new IOException("Document of " + content.length + " bytes is above the maximum of " + this.maxSize);
        }
        this.md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        this.transactionId = UUID.randomUUID().toString();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(this.command == null ? "" : this.command);
        out.writeUTF(this.resolution == null ? "" : this.resolution);
        out.writeUTF(this.deviceId == null ? "" : this.deviceId);
        out.writeInt(this.deviceVersion);
        out.write(content);
        this.output = bytes.toByteArray();
    }

    /**
     * @return the MD5 of the last converted document, in hex
     */
    public String getMd5() {
        return this.md5;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public byte[] getOutput() {
        return this.output;
    }
}
