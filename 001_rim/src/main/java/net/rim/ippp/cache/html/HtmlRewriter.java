/*
 * Turns markup parser callbacks into a compact binary tag stream and then splices fetched images
 * into that stream. startTag, appendText and handleToken build the current Tag and its attributes,
 * and they queue image URLs. Tag.write encodes the tag, and stringIndex and charsIndex write each
 * distinct string to the output only once. The constructor reads the request headers for CSS,
 * script and media capabilities, the ignore list, the session MAC key and no-cache. Callers
 * construct the object, may call initMac, run transcode (which calls the subclass parse and then
 * fetches images within size and time budgets), and finally call toBytes, which resets the state.
 */
package net.rim.ippp.cache.html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Mac;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.CharDecoder;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.MarkupListener;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.ImageResolver;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.TranscoderUtil;
import net.rim.ippp.proxy.core.protocol.http.content.transcoder.markup.MarkupCodes;
import net.rim.ippp.proxy.core.protocol.service.common.util.logging.ProxyLog;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.CachedResource;
import net.rim.protocol.http.content.transcoder.utility.HttpFetcher;
import net.rim.protocol.http.content.transcoder.utility.ImageResult;
import net.rim.protocol.http.content.transcoder.utility.URIEncoderUtil;

public abstract class HtmlRewriter implements MarkupListener {
   
    public final MarkupBinaryWriter output; 
    public final TextBuffer textBuffer = new TextBuffer();
    public Tag currentTag;
    
    /**
     * Maps String keys (from stringIndex) and CharArrayKey keys (from charsIndex) to the Integer
     * index the writer returned, so Tag.write can look up the index of any string that
     * writeStrings has already stored.
     */
    private final Hashtable stringTable;
    public int stringCount;
    public final CharDecoder charReader = new CharDecoder();

    public final ImageResolver imageResolver;
    /**
     * Encoded image URLs in queue order; an image's number is its index here and is also the index
     * into imagePositions and imageLengths.
     */
    private final Vector imageUrls;
    /**
     * Output offset of each queued image's placeholder record; transcode sets an entry to -1 once
     * that image's result has been handled, so a second result for the same URL is ignored.
     */
    private int[] imagePositions;
    /**
     * Byte length of each placeholder record written by addImageUrl; replaceImage uses it as the
     * span to overwrite, and it is 0 when the output was detached at queue time.
     */
    private int[] imageLengths;
    /**
     * Subtracted from the configured send limit so image insertion stops before the response
     * reaches the full limit.
     */
    private static final int RESERVED_BYTES = 2048;

    /**
     * Holds up to 64 boolean markers addressed by bit position through setFlag, clearFlag and
     * isFlagSet; reset clears them all.
     */
    private long flags;
    public boolean enabled;
    public String baseUrl;
    public String encoding;
    /**
     * Client version number that gates features: CSS new format at 16008 and above, image and
     * favicon queuing at 16007 and above, numeric attributes at 16008 and above, and image records
     * at 16003 and above.
     */
    public int version;
    private AcceptLineProvider acceptLines;
    public boolean vndCssAccepted;
    public boolean cssAccepted;
    public int cssVersion;
    public boolean cssNewFormat;
    public boolean cssMediaMatch;
    public String[] mediaTypes;
    public boolean javascript;
    public String accept;
    public int spare;
    /**
     * Stays -1 unless the accept header carries a script version; otherwise it is major times 1000
     * plus minor.
     */
    public int jsVersion;
    public int jsRevision;
    /**
     * Raw comma-separated values of the ignore header; addImageUrl compares them exactly against
     * encoded URLs, so the entries are not trimmed.
     */
    public Vector ignoredImages;

    public final HttpFetcher fetcher;
    /**
     * Stays null until initMac runs; it is passed to every image insert call in transcode.
     */
    public Mac mac;
    private String macKey;
    public boolean noCache;
    public String deviceKey;
    public String bsmId;
    
    /**
     * Offset in the output where writeImageCount patches two values: the stream position at that
     * offset and the image count five bytes later.
     */
    private int countOffset;
    /**
     * Ensures the image count is patched at most once, even though transcode reaches
     * writeImageCount from several paths.
     */
    private boolean countWritten;
    
    private int sentImages;
    private int updatedImages;
    /**
     * Fresh cached images found in the session cache, held once per distinct digest; their sizes
     * are summed for the final log line.
     */
    private Vector skippedImages;
    
    public boolean trusted;
    
    public Vector skippedScripts;
    public int updatedScripts;
    public int sentScripts;
    
    public Vector skippedStyles;
    public int updatedStyles;
    public int sentStyles;
    
    /**
     * Counts lookups that stringIndex and charsIndex served from the table without writing a new
     * string.
     */
    private int stringHits;

    /**
     * Reads all request-dependent settings once; httpHeaders must be non-null and is read with
     * lower-case keys. A malformed version in the accept header makes Integer.parseInt throw from
     * here.
     */
    public HtmlRewriter(MarkupBinaryWriter output, ImageResolver imageResolver,
            HttpFetcher fetcher, Hashtable httpHeaders, boolean enabled, String baseUrl, AcceptLineProvider acceptLines, int version, int countOffset, boolean trusted) {
        
        this.trusted = trusted;
        this.currentTag = new Tag();
        this.output = output;
        this.flags = 0;
        this.stringCount = 0;
        this.stringTable = new Hashtable();
        this.imageResolver = imageResolver;
        this.fetcher = fetcher;
        this.enabled = enabled;
        this.baseUrl = baseUrl;
        this.imageUrls = new Vector();
        this.imagePositions = new int[0];
        this.imageLengths = new int[0];
        this.acceptLines = acceptLines;
        this.version = version;
        this.updatedImages = 0;
        this.sentImages = 0;
        this.skippedImages = new Vector();
        this.skippedScripts = new Vector();
        this.skippedStyles = new Vector();
        
        this.accept = (String) httpHeaders.get("accept");
        this.cssAccepted = false;
        this.vndCssAccepted = false;
        this.cssVersion = 0;
        this.cssNewFormat = false;
        this.cssMediaMatch = false;
        this.mediaTypes = new String[0];
        this.javascript = false;
        this.jsVersion = -1;
        if (this.accept != null) {
            if (this.accept.indexOf("text/css") != -1) {
                this.cssAccepted = true;
                // Any accept value containing text/css turns on CSS support, and the media match
                // defaults to true unless a default medium restricts it below.
                this.cssNewFormat = this.version >= 16008;
                this.cssMediaMatch = true;
                int mediaIndex = this.accept.indexOf("text/css;media=");
                if (mediaIndex != -1) {
                    // Adding 9 skips "text/css;", so mediaPart starts at "media=" and runs to the
                    // next comma or the end of the header.
                    int mediaStart = mediaIndex + 9;
                    int comma = this.accept.indexOf(',', mediaStart);
                    if (comma == -1) {
                        comma = this.accept.length();
                    }
                    String mediaPart = this.accept.substring(mediaStart, comma);
                    // For example, "text/css;media=screen;media=handheld;default=print" splits
                    // into parts that give types {screen, handheld} and a default of print. print
                    // is not in that list, so cssMediaMatch becomes false.
                    String[] parts = mediaPart.split(";");
                    Vector types = new Vector();
                    String defaultMedia = "all";
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].startsWith("media=")) {
                            types.add(parts[i].substring("media=".length()));
                        } else if (parts[i].startsWith("default=")) {
                            defaultMedia = parts[i].substring("default=".length());
                        }
                    }

                    this.mediaTypes = new String[types.size()];
                    this.mediaTypes = (String[]) types.toArray(this.mediaTypes);

                    // A default of "all", or no default at all, leaves cssMediaMatch true; any
                    // other default needs a case-insensitive match among the listed media types.
                    if (!defaultMedia.equalsIgnoreCase("all")) {
                        this.cssMediaMatch = false;
                        for (int i = 0; i < this.mediaTypes.length; i++) {
                            if (defaultMedia.equalsIgnoreCase(this.mediaTypes[i])) {
                                this.cssMediaMatch = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (this.accept.indexOf("application/vnd.rim.css") != -1) {
                this.vndCssAccepted = true;
                int cssVerIndex = this.accept
                        .indexOf("application/vnd.rim.css;v=");
                if (cssVerIndex != -1) {
                    // Adding 26 skips the whole "application/vnd.rim.css;v=" prefix, so cssVer is
                    // the text up to the next comma; it must parse as an integer.
                    int versionStart = cssVerIndex + 26;
                    int comma = this.accept.indexOf(',', versionStart);
                    if (comma == -1) {
                        comma = this.accept.length();
                    }
                    String cssVer = this.accept.substring(versionStart, comma);
                    this.cssVersion = Integer.parseInt(cssVer);
                }
            }
            if (this.accept.indexOf("application/x-javascript") != -1) {
                this.javascript = true;
            }
            int jsVersionIndex = this.accept
                    .indexOf("application/vnd.rim.jscriptc;v=");
            if (jsVersionIndex != -1) {
                // Adding 31 skips "application/vnd.rim.jscriptc;v=", and the version is read as
                // three dash-separated parts ending at the next comma after the second dash.
                int verNStart = jsVersionIndex + 31;
                int dash = this.accept.indexOf('-', verNStart);
                int secondDash = this.accept.indexOf('-', dash + 1);
                int comma = this.accept.indexOf(',', secondDash + 1);
                if (comma < 0) {
                	comma = this.accept.length();
                }
                String versionN = this.accept.substring(verNStart, dash).trim();
                String versionM = this.accept.substring(dash + 1, secondDash).trim();
                String versionP = this.accept.substring(secondDash + 1, comma).trim();
                // For example, "v=4-7-2" gives jsVersion = 4 * 1000 + 7 = 4007 and jsRevision = 2.
                this.jsVersion = Integer.parseInt(versionN) * 1000
                        + Integer.parseInt(versionM);
                this.jsRevision = Integer.parseInt(versionP);
            }
        }

        this.ignoredImages = new Vector();
        String ignore = (String) httpHeaders.get("x-rim-ignore-image");
        if (ignore != null) {
            String[] igVals = ignore.split(",");
            for (int i = 0; i < igVals.length; i++) {
                this.ignoredImages.add(igVals[i]);
            }
        }

        this.deviceKey = (String) httpHeaders
                .get("x-rim-deviceid");
        this.bsmId = (String) httpHeaders.get("x-rim-bsm-id");
        // The session lookup supplies the key that initMac later uses; macKey stays null when no
        // session resolves for this device and BSM id.
        SessionIdResolver sir = SessionIdResolver.resolve(this.deviceKey,
                this.bsmId);
        if (sir != null) {
            macKey = sir.getMacKey();
        }
        this.noCache = false;

        String cacheControl = (String) httpHeaders
                .get("cache-control");
        // Any cache-control value containing no-cache makes addImageUrl skip the session cache
        // lookup, so every fetchable image is queued again.
        if (cacheControl != null && cacheControl.indexOf("no-cache") != -1) {
            this.noCache = true;
        }

        this.countOffset = countOffset;
    }

    /**
     * Parser callback for an attribute name. Tag.setAttrName first stores any earlier name that
     * got no value as a valueless attribute, so the name is held until handleToken supplies its
     * value.
     */
    public void appendText(char[] buf, int start, int length) {
        this.currentTag.setAttrName(new String(buf, start, length));
    }

    /**
     * Two outcomes are possible. If a fresh copy is in the session cache, the image is only
     * recorded as skipped. Otherwise, if the image is new, fetchable and not ignored, it is queued
     * and a placeholder record is written at the current output position.
     */
    private void addImageUrl(String imgUrl) {
        String encodedUrl = URIEncoderUtil.encodeNonUSASCII(imgUrl);
        CachedResource sessionImage = null;
        // With no-cache, sessionImage stays null, so control always falls to the queuing branch.
        if (!noCache) {
            if (this.imageResolver != null && encodedUrl != null) {
                String resolvedUrl = this.imageResolver.resolve(encodedUrl);
                SessionIdResolver sir = SessionIdResolver.resolve(this.deviceKey,
                        this.bsmId);
                if (sir != null) {
                    sessionImage = sir.lookup(resolvedUrl);
                }
            }
        }
        // A stale cache entry is treated like a miss and falls through to the queuing checks.
        if (sessionImage != null && !sessionImage.isStale()) {
            boolean skip = false;
            // Duplicates are found by digest, not by URL, so two URLs with identical content count
            // as one skipped image.
            for (int j = 0; j < this.skippedImages.size(); j++) {
                CachedResource image = (CachedResource) this.skippedImages
                        .elementAt(j);
                if (Arrays.equals(image.getDigest(), sessionImage
                        .getDigest())) {
                    skip = true;
                }
            }
            if (!skip) {
                this.skippedImages.add(sessionImage);
            }
        } else if (this.imageResolver != null
                && !imageUrls.contains(encodedUrl)
                && this.imageResolver.isFetchable(encodedUrl) && !this.ignoredImages.contains(encodedUrl)) {
            // The new image number is the old list size, so for example the third queued image
            // gets number 2 and the arrays grow from length 2 to 3.
            int imageNum = imageUrls.size();
            imageUrls.addElement(encodedUrl);
            // Both arrays are rebuilt one slot larger on each queued image, which keeps them the
            // same length as imageUrls.
            int[] newPositions = new int[imageNum + 1];
            int[] newLengths = new int[imageNum + 1];
            System.arraycopy(imagePositions, 0, newPositions, 0, imageNum);
            System.arraycopy(imageLengths, 0, newLengths, 0, imageNum);
            imagePositions = newPositions;
            imageLengths = newLengths;

            // Records where the placeholder starts; transcode later offsets this by the bytes
            // already inserted for lower-numbered images.
            this.imagePositions[imageNum] = output.getPosition();
            // A detached writer gets no placeholder here, so the recorded length below comes out
            // as 0.
            if (!this.output.isDetached()) {
                this.output.insertRecord(this.imagePositions[imageNum],
                        this.imageResolver.resolve(encodedUrl), imageNum);
            }
            // The length is the number of bytes insertRecord wrote, found as the position
            // difference before and after the call.
            this.imageLengths[imageNum] = output.getPosition()
                    - this.imagePositions[imageNum];
        }
    }

    /**
     * Parser callback for an attribute value. It decodes the raw characters, attaches them to the
     * pending attribute name, and then checks whether the tag and attribute codes mark an image
     * source or a base URL.
     */
    public void handleToken(char[] buf, int start, int length) {
        // A decode failure is ignored, so the value and literal flag come from whatever state
        // charReader holds after the failed decode.
        try {
            this.charReader.decode(buf, start, length);
        } catch (IOException e) {
        }
        final String attr = this.charReader.getValue();
        final boolean inLiteral = this.charReader.isLiteral();
        // addAttribute consumes the pending name and returns the attribute code, which can differ
        // from the code MarkupCodes first gave (unknown names become 4).
        int attrCode = this.currentTag.addAttribute(attr, inLiteral);
        int tagCode = this.currentTag.getCode();

        // Because && binds tighter than ||, the version check guards only the first group of tag
        // codes; the pair tag 50 with attribute 181 queues an image at any version.
        if ((this.version >= 16007)
                && ((tagCode == 17 || tagCode == 84 || tagCode == 89
                        || tagCode == 86 || tagCode == 92) && attrCode == 90)
                || tagCode == 50 && attrCode == 181) {
            addImageUrl(attr);
        } else if (tagCode == 12 && attrCode == 125) {
            try {
                if (this.imageResolver != null) {
                    // A malformed URL is caught below and leaves both base URLs unchanged.
                    this.imageResolver.setBaseURL(new URL(attr));
                }
                if (this.fetcher != null) {
                    this.fetcher.setBaseURL(new URL(attr));
                }
            } catch (MalformedURLException e) {
            }
        }
    }

    /**
     * Writes the stream position and the number of queued images into the slots at countOffset,
     * once only; nothing is written after the output is finished.
     */
    private void writeImageCount() {
        if (!this.countWritten) {
            if (this.output.isFinished()) {
                return;
            } else {
                // Both values are patched at fixed offsets, five bytes apart, so the slots must
                // have been reserved before any image data shifted the stream.
                this.output.patchCompressedInt(this.countOffset, this.output
                        .getPosition());
                this.output.patchCompressedInt(this.countOffset + 5,
                        this.imageUrls.size());
                this.countWritten = true;
            }
        }
    }

    /**
     * Runs the subclass parse to fill the stream, then fetches queued images. Each image is
     * inserted into a detached stream, replaces its placeholder inline while the inline budget
     * lasts, or is appended after the stream is finished. Finally it patches the image count,
     * finishes the output and logs a transfer summary.
     */
    public void transcode() throws IOException {
        parse();
        RimPublicProperties props = RimPublicProperties.getInstance();
        // For example, the default 128 KB gives 131072 bytes, minus 2048 reserved leaves a budget
        // of 129024 bytes.
        int maxSize = props.getIntProperty(
                "IPPP.connection.MaxNumberOfKBytesToSend", 128) * 1024;
        maxSize -= RESERVED_BYTES;
        // The number of images that may replace their placeholders inline before the stream is
        // finished and the rest are appended.
        int inlineImages = props.getIntProperty(
                "application.handler.html.inlineImagesBegin", 5);
        // If the parsed page alone already fills the budget, the output stream is dropped and no
        // headers, images or count are written.
        if (output.getPosition() >= maxSize) {
            this.output.setOutputStream(null);
            return;
        }
        if (this.acceptLines != null) {
            acceptLines.sendResponseHeaders();
        }
        // With no inline budget, the stream is finished before any image arrives, and the budget
        // shrinks by the bytes already used, so every image goes through appendImage.
        if (inlineImages <= 0) {
            writeImageCount();
            maxSize -= this.output.getPosition();
            this.output.finish();
        }
        if (imageResolver != null) {
            ImageResult result;
            long lastLength = 0L;
            // This local array shadows the field: it holds the sizes written for each image during
            // this loop, while this.imageLengths keeps the placeholder lengths from addImageUrl.
            int[] imageLengths = new int[this.imageUrls.size()];
            // The total fetch time allowed; the remaining time drops by the real time spent in
            // each wait, and the loop stops with a log entry once it is used up.
            long timeout = TranscoderUtil
                    .timeoutMillis(this.imageResolver.getFetchTimeout());
            while (this.imageResolver.hasPending()) {
                if (timeout <= 0) {
                    ProxyLog.log(2, "http", "Timeout fetching images");
                    break;
                }
                long start = System.currentTimeMillis();
                // Each wait lasts at most 3000 ms or the remaining timeout, whichever is smaller;
                // a null result means nothing arrived in that wait.
                result = this.imageResolver.nextResult(Math
                        .min(timeout, 3000));
                timeout -= System.currentTimeMillis() - start;
                if (result != null) {
                    final byte[] data = result.getData();
                    final int imageNum = imageUrls.indexOf(result
                            .getLocation());
                    // A result for an unknown URL, or for an image already handled (position -1),
                    // is dropped without counting.
                    if (imageNum != -1 && imagePositions[imageNum] != -1) {
                        int imageStart = this.imagePositions[imageNum];
                        // Earlier images inserted in this loop have moved later data forward; for
                        // example, if images 0 and 1 added 500 and 300 bytes, image 2 starts 800
                        // bytes after its recorded position.
                        for (int i = 0; i < imageNum; i++) {
                            imageStart += imageLengths[i];
                        }
                        // An image is written only if the current length plus its data plus 100
                        // bytes stays under the budget; otherwise the image is marked handled
                        // below without being written.
                        if (data != null
                                && (this.output.getLength() + data.length + 100 < maxSize)) {
                            result.getResponseHeaders();
                            int statusCode = result.getStatusCode();
                            // Only 200 and 304 responses are counted for the log; other status
                            // codes are still inserted.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                sentImages++;
                            } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                updatedImages++;
                            }

                            // In a detached stream, clients at version 16003 and above get a
                            // numbered image record, older clients get a plain image insert, and
                            // the returned size feeds the offset sum above.
                            if (this.output.isDetached()) {
                                if (version >= 16003) {
                                    imageLengths[imageNum] = this.output
                                            .insertImageRecord(imageStart,
                                                    this.imageResolver
                                                            .resolve(result
                                                                    .getLocation()),
                                                    imageNum, result, this.mac);
                                } else {
                                    imageLengths[imageNum] = this.output
                                            .insertImage(
                                                    imageStart,
                                                    this.imageResolver
                                                            .resolve(result
                                                                    .getLocation()),
                                                    result, this.mac);
                                }
                            } else if (!this.output.isFinished()
                                    && inlineImages > 0) {
                                // Overwrites the placeholder span recorded by addImageUrl with the
                                // image data and stores the new size, so later images shift by the
                                // right amount.
                                imageLengths[imageNum] = this.output
                                        .replaceImage(imageStart,
                                                this.imageLengths[imageNum],
                                                this.imageResolver.resolve(result.getLocation()), result, this.mac);
                                // When the inline budget runs out, the count is patched and the
                                // stream finished, so the remaining images take the append branch.
                                inlineImages--;
                                if (inlineImages <= 0) {
                                    writeImageCount();
                                    maxSize -= this.output.getPosition();
                                    this.output.finish();
                                }
                            } else {
                                // After the stream is finished, images go to appendImage by number
                                // instead of to a stream offset, so no offset correction is
                                // needed.
                                this.output.appendImage(imageNum,
                                        this.imageResolver
                                                .resolve(result.getLocation()),
                                        result, this.mac);
                            }
                        }
                        // Marks the image handled whether it was written or rejected for size.
                        imagePositions[imageNum] = -1;
                    }
                } else {
                    // A wait that returned nothing also patches the count, flushes bit planes
                    // without the final flag and finishes the output; this does not break the
                    // loop, so later results take the append path.
                    writeImageCount();
                    this.output.flushBitPlanes(false);
                    this.output.finish();
                }
            }
        }
        // Runs on every path that gets here; countWritten makes the patch a no-op if an earlier
        // branch already wrote it.
        writeImageCount();
        this.output.flushBitPlanes(true);
        this.output.finish();

        // The summary needs the fetcher for the page URL; without a fetcher nothing is logged.
        if (this.fetcher != null) {
            int size = 0;
            for (int i = 0; i < this.skippedImages.size(); i++) {
                size += ((CachedResource) this.skippedImages.elementAt(i))
                        .getSize();
            }
            
            int scripts = 0;
            for (int i = 0; i < this.skippedScripts.size(); i++) {
                scripts += ((CachedResource) this.skippedScripts.elementAt(i))
                        .getSize();
            }
            
            int css = 0;
            for (int i = 0; i < this.skippedStyles.size(); i++) {
                css += ((CachedResource) this.skippedStyles.elementAt(i))
                        .getSize();
            }
            // One log line reports the device key, page URL, and the skipped, sent and updated
            // counts for images, scripts and styles, with skipped sizes shown by formatSize.
            String message = "DEVICEPIN = " + this.deviceKey + ", URL = "
                    + this.fetcher.getBaseURL() + " : ";
            message += "SKIPPED IMGS " + this.skippedImages.size()
                    + " total size " + formatSize(size) + ", ";
            message += "SENT IMGS " + this.sentImages + ", ";
            message += "UPDATED IMGS " + this.updatedImages + ", ";
            message += "SKIPPED JS " + this.skippedScripts.size() + " total size " + formatSize(scripts) + ", ";
            message += "SENT JS " + this.sentScripts + ", ";
            message += "UPDATED JS " + this.updatedScripts + ", ";
            message += "SKIPPED CSS " + this.skippedStyles.size() + " total size " + formatSize(css) + ", ";
            message += "SENT CSS " + this.sentStyles + ", ";
            message += "UPDATED CSS " + this.updatedStyles;
            ProxyLog.log(4, "HTTP", message);
        }

    }

    /**
     * Gives one decimal digit from tenths of a kilobyte: 1536 gives k = 1, de = 512 * 10 / 1024 = 5,
     * so "1.5K".
     */
    private static String formatSize(int length) {
        int k = length / 1024;
        int de = (length - (k * 1024)) * 10 / 1024;
        return Integer.toString(k) + '.' + Integer.toString(de) + 'K';
    }
    
    /**
     * Returns the table index of value and writes the string to the output only the first time it
     * is seen, so repeated names and values cost one index each. Clients below version 16007 get
     * the string forced to ISO encoding.
     */
    public int stringIndex(String value, String encoding) {
    	int index = 0;
    	Object ref = this.stringTable.get(value);
    	if (ref != null) {
    		index = ((Integer)ref).intValue();
    		stringHits++;
    	} else { 
    		// The current stringCount is passed to the writer, which returns the index to store;
    		// stringCount then counts distinct strings written.
    		boolean forceIso = this.version < 16007;
    		index = this.output.writeStringWithEncoding(value, encoding, null, forceIso, this.stringCount);
    		this.stringTable.put(value, new Integer(index));
    		this.stringCount++;
    	}
    	
    	return index;
    }
    
    /**
     * Same deduplication as stringIndex but for raw tag-name characters, keyed by CharArrayKey so
     * that arrays with equal contents share one entry.
     */
    public int charsIndex(char[] chars, String encoding) {
    	int index = 0;
    	// A fresh wrapper is built on each call and used both for lookup and as the stored key, so
    	// the key holds the caller's array.
    	CharArrayKey wrapper = new CharArrayKey(chars);

    	Object ref = this.stringTable.get(wrapper);
    	if (ref != null) {
    		index = ((Integer)ref).intValue();
    		stringHits++;
    	} else {
            boolean forceIso = this.version < 16007;
    		index = this.output.writeChars(chars, encoding, null, forceIso, this.stringCount);
    		this.stringTable.put(wrapper, new Integer(index));
    		this.stringCount++;
    	}
    	
    	return index;
    }

    /**
     * Returns the encoded bytes and clears the rewriter state; the array is taken before reset so
     * the reset does not reach it.
     */
    public Object toBytes() {
        this.output.trim();
        byte[] bytes = this.output.getArray();
        reset();
        return bytes;
    }

    /**
     * Builds the MAC from the session key found in the constructor; it must run before transcode
     * for the image inserts to receive a MAC, otherwise they get null.
     */
    public void initMac() {
        mac = TranscoderUtil.createMac(this.macKey);
    }

    /**
     * Parser callback for a tag name. Setting the name also clears the previous tag's attributes,
     * so each tag starts empty.
     */
    public void startTag(char[] buf) {
        this.currentTag.setName(buf);
        int tagCode = this.currentTag.getCode();
        // For tag code 47 on clients at version 16007 and above, the site icon is queued like any
        // other image, so it passes through the same cache and ignore checks.
        if (this.version >= 16007 && tagCode == 47) {
            // queue the site's favicon as an image
            URL baseURL = this.fetcher.getBaseURL();
            try {
                // Keeps the protocol, host and port of the fetcher's base URL and replaces the
                // path with /favicon.ico; this needs a non-null fetcher with a base URL.
                addImageUrl(new URL(baseURL.getProtocol(), baseURL.getHost(),
                        baseURL.getPort(), "/favicon.ico").toString());
            } catch (MalformedURLException e) {
            }
        }
    }

    public abstract void parse();

    /**
     * Clears the flags, output, text buffer and current tag; the string table, image lists and
     * counters are kept.
     */
    public void reset() {
        this.flags = 0;
        this.output.reset();
        this.textBuffer.clear();
        this.currentTag.reset();
    }

    /**
     * The shift uses a long, so positions 0 to 63 map to distinct bits; Java masks the shift
     * count, so position 64 aliases bit 0.
     */
    public void setFlag(int position) {
        this.flags |= 1L << position;
    }

    public void clearFlag(int position) {
        this.flags &= ~(1L << position);
    }

    public boolean isFlagSet(int position) {
        long mask = 1L << position;
        return (this.flags & mask) != 0;
    }

    /**
     * Reports whether a tag code is in the fixed set of codes this rewriter treats as block tags;
     * every other code, including the unknown-tag code 4, gives false.
     */
    public boolean isBlockTag(int code) {
        switch (code) {
        case 39:
        case 53:
        case 65:
        case 8:
        case 84:
        case 57:
        case 21:
        case 68:
        case 16:
        case 71:
        case 63:
        case 46:
        case 95:
        case 60:
        case 26:
        case 30:
        case 32:
        case 36:
        case 31:
        case 34:
        case 29:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
            return true;
        default:
            return false;
        }
    }

    /**
     * Represents a markup tag.
     */
    final class Tag implements Cloneable {
        /**
         * Known tag code from MarkupCodes, or 4 when the name is unknown and must be written as a
         * string.
         */
        private int code;
        /**
         * Set only for unknown tags; it holds the caller's buffer without a copy, and writeStrings
         * and write use it for the string index.
         */
        private char[] name;

        // parsed attributes
        private AttributeList attributes;

        // attribute name still waiting for its value
        private String attrName;

        private int attrCount;
        private boolean fresh;
        /**
         * Written after the flags byte when it is not -1. Tag.reset does not clear it, so a value
         * set for one tag stays in place until setRefIndex is called again.
         */
        private int refIndex;

        /**
         * Codes below this value mean that MarkupCodes did not recognise the name, for both tags
         * and attributes.
         */
        private static final int TAG_CODE_DEFAULT = 5;

        public Tag() {
            this.attributes = new AttributeList(5);
            this.attrName = null;
            this.attrCount = 0;
            this.fresh = true;
            this.refIndex = -1;
        }

        /**
         * Copies the name array and clones the attribute list so that later setName or reset calls
         * on this tag do not clear the copy's list; the string fields are immutable and are
         * shared.
         */
        public Object clone() {
            try {
                Tag theClone = (Tag) super.clone();
                theClone.code = this.code;
                if (this.name != null) {
                    theClone.name = new char[this.name.length];
                    System.arraycopy(this.name, 0, theClone.name, 0,
                            this.name.length);
                } else {
                    theClone.name = null;
                }
                theClone.attributes = (AttributeList) this.attributes.clone();
                theClone.attrName = this.attrName;
                theClone.attrCount = this.attrCount;
                theClone.fresh = this.fresh;
                theClone.refIndex = this.refIndex;
                return theClone;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        /**
         * Sets the name of the tag and resets the attributes
         * 
         * @param buf
         *            the buffer containing the tag name
         */
        public void setName(final char[] buf) {
            reset();
            int tagCode = MarkupCodes.tagCode(buf);
            // For example, a recognised tag keeps its own code and drops the name. An unrecognised
            // one becomes code 4 and keeps its characters for the string table.
            if (tagCode >= TAG_CODE_DEFAULT) {
                this.code = tagCode;
                this.name = null;
            } else {
                this.code = 4;
                this.name = buf;
            }
        }

        /**
         * Gets the code of this tag
         * 
         * @return the tag code
         */
        public int getCode() {
            return this.code;
        }

        /**
         * Gets the name of the attribute still waiting for its value.
         * 
         * @return the pending attribute name, or <code>null</code>
         */
        public String getAttrName() {
            return this.attrName;
        }

        /**
         * Returns the fresh flag.
         */
        public boolean isFresh() {
            return this.fresh;
        }

        /**
         * Sets the fresh flag to <code>true</code>.
         */
        public void markFresh() {
            this.fresh = true;
        }

        /**
         * Sets the fresh flag to <code>false</code>.
         */
        public void markStale() {
            this.fresh = false;
        }

        /**
         * Stores any earlier name that is still waiting as a valueless attribute first, so two
         * names in a row both survive.
         */
        public void setAttrName(final String name) {
            if (this.attrName != null) {
                addAttribute(null, false);
            }
            this.attrName = name;
        }

        /**
         * Turns the pending name and value into an HtmlAttribute and returns its code. Codes 5 to
         * 79 stand for the name and value together, so neither string is kept. Codes 80 and above
         * keep only the value. Lower codes become 4 and keep both strings. It always clears the
         * pending name and adds one to attrCount.
         */
        public int addAttribute(final String value, final boolean inLiteral) {
            int attrCode = MarkupCodes.attributeCode(this.attrName, value);
            String attr = null;
            String val = null;
            // For codes 5 to 79 both attr and val stay null, so the attribute carries only its
            // code and write emits a single byte.
            if (attrCode < TAG_CODE_DEFAULT
                    || attrCode >= 80) {
                if (attrCode >= 80) {
                    attr = null;
                    val = value;
                } else {
                    attrCode = 4;
                    attr = this.attrName;
                    val = value;
                }
            }
            HtmlAttribute attribute = new HtmlAttribute();
            attribute.name = attr;
            // Numeric packing applies only for clients at version 16008 and above and only to
            // non-null values; older clients always get string values.
            if (version >= 16008 && val != null) {
                if (attrCode == 91
                        || attrCode == 106
                        || (code == 17 && (attrCode == 134
                                || attrCode == 188
                                || attrCode == 196 || attrCode == 86))) {
                    // These attribute codes, and some others only on tag code 17, are first tried
                    // as lengths; parseLength returns -1 when the text is not a length it accepts.
                    int lengthCode = MarkupCodes.parseLength(val, -1);
                    if (lengthCode != -1) {
                        attribute.numericValue = lengthCode;
                        attribute.numeric = true;
                    }
                }
                if (!attribute.numeric) {
                    try {
                        // Only canonical integers become numeric: "42" becomes 42, while "042" and
                        // "+42" stay strings because the round trip does not give back the same
                        // text.
                        int intVal = Integer.parseInt(val);
                        if (Integer.toString(intVal).equals(val)) {
                            attribute.numericValue = intVal;
                            attribute.numeric = true;
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }
            // A numeric attribute keeps no string value, so writeStrings does not add it to the
            // string table.
            if (!attribute.numeric) {
                attribute.value = val;
            }
            attribute.code = attrCode;
            attribute.literal = inLiteral;
            this.attributes.addElement(attribute);
            this.attrName = null;
            ++this.attrCount;
            return attrCode;
        }

        public AttributeList getAttributes() {
            return this.attributes;
        }

        /**
         * Returns the first attribute with the given code, or null; null slots in the list are
         * skipped.
         */
        public HtmlAttribute findAttribute(int code) {
            int n = this.attributes.size();
            for (int i = 0; i < n; i++) {
                HtmlAttribute attribute = (HtmlAttribute) this.attributes
                        .elementAt(i);
                if (attribute != null && attribute.code == code) {
                    return attribute;
                }
            }
            return null;
        }

        /**
         * Removes only the first match and lowers attrCount with it, which keeps the count in step
         * with the list that write reads by index.
         */
        public void removeAttribute(int code) {
            int n = this.attributes.size();
            for (int i = 0; i < n; i++) {
                HtmlAttribute attribute = (HtmlAttribute) this.attributes
                        .elementAt(i);
                if (attribute != null && attribute.code == code) {

                    this.attributes.removeElementAt(i);
                    --this.attrCount;
                    break;
                }
            }
        }

        public boolean hasAttributes() {
            return this.attrCount > 0;
        }

        public void setRefIndex(int index) {
            this.refIndex = index;
        }

        /**
         * Encodes the tag and returns the output position of its flags byte. The order is: store
         * any pending name, make sure every string is in the table, write the tag code or string
         * reference, then the flags byte, the optional ref index, and the attribute list ending in
         * a 0 byte.
         */
        public int write(boolean hasChildren) {
            // A trailing name with no value would otherwise not be written.
            if (this.attrName != null) {
                addAttribute(null, false);
            }
            // This must come before any table lookup below, because a string missing from the
            // table gives a null ref and the intValue call would throw.
            writeStrings();
            if (this.name != null) {
                HtmlRewriter.this.output.writeByte(4);
                Object ref = HtmlRewriter.this.stringTable
                        .get(new CharArrayKey(this.name));
                HtmlRewriter.this.output.writeCompressedInt(((Integer) ref)
                        .intValue());
            } else {
                HtmlRewriter.this.output.writeByte(this.code);
            }
            // The position is taken after the tag code, so callers get the offset of the flags
            // byte.
            int refPosition = HtmlRewriter.this.output.getPosition();
            final boolean hasIndex = this.refIndex != -1;
            final boolean hasAttributes = this.attrCount > 0;
            // Bit 4 marks a ref index, bit 1 marks attributes and bit 2 marks children, so a tag
            // with attributes and children but no index gets flags 3.
            byte flags = 0;
            if (hasIndex) {
                flags |= 4;
            }
            if (hasAttributes) {
                flags |= 1;
            }
            if (hasChildren) {
                flags |= 2;
            }
            HtmlRewriter.this.output.writeByte(flags);
            if (hasIndex) {
                HtmlRewriter.this.output
                        .writeCompressedInt(this.refIndex);
            }
            if (hasAttributes) {
                // Walks the first attrCount slots by index and skips null slots; with no
                // attributes, the loop and the closing 0 byte are both left out.
                for (int i = 0; i < this.attrCount; i++) {
                    HtmlAttribute attribute = (HtmlAttribute) this.attributes
                            .elementAt(i);
                    if (attribute == null) {
                        continue;
                    }
                    int code = attribute.code;
                    // Codes 5 to 79 are written as one byte with no value. Codes 80 and above are
                    // written as the code followed by a value. Unknown names are written as 4
                    // followed by the name's string index and a value.
                    if (code >= TAG_CODE_DEFAULT
                            && code < 80) {
                        HtmlRewriter.this.output.writeByte(code);
                    } else {
                        if (code >= 80) {
                            HtmlRewriter.this.output.writeByte(code);
                        } else {
                            HtmlRewriter.this.output.writeByte(4);
                            Object ref = HtmlRewriter.this.stringTable
                                    .get(attribute.name);
                            HtmlRewriter.this.output
                                    .writeCompressedInt(((Integer) ref)
                                            .intValue());
                        }

                        // Numeric values are written big-endian behind a type byte that gives
                        // their width: 3 for one byte, 5 for two, 7 for three and 9 for four. For
                        // example, 300 is written as 5, 0x01, 0x2C.
                        if (attribute.numeric) {
                            if (attribute.numericValue >= 0 && attribute.numericValue <= 255) {
                                HtmlRewriter.this.output.writeByte(3);
                                HtmlRewriter.this.output
                                        .writeByte(attribute.numericValue & 0xFF);
                            } else if (attribute.numericValue >= 256 && attribute.numericValue <= 65535) {
                                HtmlRewriter.this.output.writeByte(5);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue & 0xFF00) >> 8);
                                HtmlRewriter.this.output
                                        .writeByte(attribute.numericValue & 0xFF);
                            } else if (attribute.numericValue >= 65536 && attribute.numericValue <= 16777215) {
                                HtmlRewriter.this.output.writeByte(7);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue & 0xFF0000) >> 16);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue & 0xFF00) >> 8);
                                HtmlRewriter.this.output
                                        .writeByte(attribute.numericValue & 0xFF);
                            } else if (attribute.numericValue < 0
                                    || attribute.numericValue >= 16777216) {
                                // Negative values also take this four-byte form; -1 is written as
                                // 9, 0xFF, 0xFF, 0xFF, 0xFF.
                                HtmlRewriter.this.output.writeByte(9);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue >> 24) & 0xFF);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue & 0xFF0000) >> 16);
                                HtmlRewriter.this.output
                                        .writeByte((attribute.numericValue & 0xFF00) >> 8);
                                HtmlRewriter.this.output
                                        .writeByte(attribute.numericValue & 0xFF);
                            } 
                        } else {
                            // A missing value is written as the single byte 0; otherwise the byte
                            // 1 is followed by the value's string index.
                            if (attribute.value == null) {
                                HtmlRewriter.this.output.writeByte(0);
                            } else {
                                HtmlRewriter.this.output.writeByte(1);
                                Object ref = HtmlRewriter.this.stringTable
                                        .get(attribute.value);
                                HtmlRewriter.this.output
                                        .writeCompressedInt(((Integer) ref)
                                                .intValue());
                            }
                        }
                    }
                }
                // Ends the attribute list so the reader knows where the next tag begins.
                HtmlRewriter.this.output.writeByte(0);
            }
            return refPosition;
        }

        /**
         * Puts every string that write will reference into the string table. Tag and attribute
         * names use ISO8859_1, and values use the encoding MarkupCodes picks from the literal
         * flag.
         */
        private void writeStrings() {
            String encoding = "ISO8859_1";
            if (this.name != null) {
                HtmlRewriter.this.charsIndex(this.name, encoding);
            }

            for (int i = 0; i < this.attrCount; i++) {
                final HtmlAttribute attribute = (HtmlAttribute) this.attributes
                        .elementAt(i);
                if (attribute == null) {
                    continue;
                }
                if (attribute.name != null) {
                    encoding = "ISO8859_1";
                    HtmlRewriter.this.stringIndex(attribute.name, encoding);
                }
                if (attribute.value != null) {
                    // The encoding is reassigned for each value, so a value's encoding never
                    // carries over to the next name.
                    encoding = MarkupCodes.encodingFor(attribute.literal);
                    HtmlRewriter.this.stringIndex(attribute.value, encoding);
                }
            }
        }

        /**
         * Clears what setName must replace for a new tag; code, name and refIndex are left as they
         * are until setName or setRefIndex sets them.
         */
        public void reset() {
            this.attributes.reset();
            this.attrName = null;
            this.attrCount = 0;
            this.fresh = true;
        }

    }
}
