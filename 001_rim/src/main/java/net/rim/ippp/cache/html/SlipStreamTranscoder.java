/*
 * Converts HTTP message bodies to application/vnd.rim.html by running them through
 * HtmlTranscodeEngine. For responses it may instead stream the result straight to the device
 * through a chain of logging, response and YK compression streams. The caller sets the device
 * request and URL first. transcodeServer then builds a table of device properties from headers and
 * device storage, picks buffered or streamed output, and rewrites the body and headers. On the
 * streaming path it saves the response and passes itself to the engine, and sendResponseHeaders
 * relies on that saved response. A class-wide daemon timer rotates compression byte totals daily,
 * and a static block loads the native YK library or turns compression off for every instance.
 */
package net.rim.ippp.cache.html;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.compress.YKEncodeOption;
import net.rim.compress.YKOutputStream;
import net.rim.compress.YKStatistics;
import net.rim.ippp.proxy.core.protocol.service.common.util.session.images.SessionIdResolver;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoder;
import net.rim.protocol.http.content.transcoder.HttpContentTranscoderException;
import net.rim.protocol.http.content.transcoder.logging.TranscoderLogger;
import net.rim.shared.device.storage.DeviceStorage;
import net.rim.shared.device.storage.DeviceStorageInterface;
import net.rim.shared.device.storage.DeviceStorageRecord;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;
import net.rim.web.retrieval.protocol.HttpResponse;
import net.rim.web.retrieval.protocol.HttpTransmission;
import net.rim.web.retrieval.protocol.ProtocolUtilities;

/**
 * The SlipStreamTranscoder transcodes HTTP requests and responses into application/vnd.rim.html.
 */
public abstract class SlipStreamTranscoder extends HttpContentTranscoder implements AcceptLineProvider {
    /**
     * Content type written into Content-Type for every transcoded body, and the key of the single
     * entry in outputAcceptMap.
     */
    private static String RIM_HTML_TYPE = "application/vnd.rim.html";

    /**
     * Accept value paired with RIM_HTML_TYPE; it lists the input types this transcoder can take,
     * to be asked of the origin server.
     */
    private static String ACCEPT_LINE = "text/html, text/plain, application/xhtml+xml, application/vnd.wap.xhtml+xml";
    
    /**
     * Per instance, filled once by the constructor and handed out by getMapOfOutputToAcceptLine as
     * the same object, not a copy.
     */
    private HashMap outputAcceptMap = new HashMap();
    
    /**
     * When set, its headers become the device properties for both transcodeServer overloads. When
     * null, request transcoding falls back to the request's own headers and device storage, while
     * response transcoding gets no device headers and so never streams.
     */
    private HttpRequest deviceRequest;

    /**
     * Base URL handed to the engine. For requests a null value lets Content-Location supply it;
     * for responses it is passed through as is, null included.
     */
    private URL url;
    
    /**
     * Set only on the streaming path of transcodeServer(HttpResponse); sendResponseHeaders
     * dereferences it, so it must not be called before that point.
     */
    private HttpResponse response;
    
    //Whether YK compression is enabled
    private static boolean compressionEnabled = RimPublicProperties.getInstance().getBooleanProperty("application.handler.rim.slipstream.yk.compress", true);

    /**
     * Shared by all instances and created as a daemon timer, so its thread never keeps the JVM
     * alive.
     */
    private static Timer statisticsTimer = null;
    /**
     * Accumulates YK byte totals from every transcoder between daily rotations; transcodeServer
     * feeds it from its finally block.
     */
    private static StatisticsLogger statisticsLogger = null;

    // Static block for statistics and the native compression library
    static {
        // Rotate statistics every day, starting in 24 hours time
        statisticsTimer = new Timer(true);
        statisticsLogger = new StatisticsLogger();
        // 86400000 ms is 24 hours, used both as the first delay and as the period, so each log
        // covers one day counted from class loading.
        statisticsTimer.scheduleAtFixedRate(statisticsLogger, 86400000L, 86400000L);
        // Load the native text compression library
        if (compressionEnabled) {
            // Four candidate locations are tried in order until one loads: the bare library name,
            // then a DLL and two shared objects under the install and working directories. For
            // example, os.name "Linux" and os.arch "amd64" give the subdirectory "Linux-amd64".
            final int PATH_COUNT = 4;
            boolean isLoaded = false;
            String[] paths = new String[PATH_COUNT];
            UnsatisfiedLinkError[] errors = new UnsatisfiedLinkError[PATH_COUNT]; 
            String userDir = System.getProperty("user.dir");
            String installDir = userDir + "/../..";
            String platformSubdir = System.getProperty("os.name") + "-" + System.getProperty("os.arch");
            paths[0] = "yk";
            paths[1] = installDir + "/bin/yk.dll";
            paths[2] = installDir + "/bin/" + platformSubdir + "/libyk.so";
            paths[3] = userDir + "/bin/" + platformSubdir + "/libyk.so";
            // The loop stops at the first success, so on failure every slot of errors has been
            // filled, which the report below depends on.
            for (int i = 0; !isLoaded && (i < PATH_COUNT); i++) {
                try {
                    if (0 == i) {
                        // Slot 0 is a bare name, which System.loadLibrary maps to a platform file
                        // name and searches for on java.library.path; the other slots are full
                        // paths, which need System.load.
                        System.loadLibrary(paths[i]);
                    } else {
                        System.load(paths[i]);
                    }
                    isLoaded = true;
                    TranscoderLogger.log(3, "http", "Successfully loaded SlipStream native text compression library at path: " + paths[i]);
                } catch (UnsatisfiedLinkError ule) {
                    errors[i] = ule;
                }
            }
            if (!isLoaded) {
                // Turning the static flag off here makes every later response skip YK negotiation,
                // even when the device asks for it.
                compressionEnabled = false;
                TranscoderLogger.log(1, "http", "Failed to load SlipStream native text compression library; error report follows:");
                for (int i = 0; i < PATH_COUNT; i++) {
                    TranscoderLogger.log(1, "http", "  Path: \"" + paths[i] + "\" Error: \"" + errors[i].getMessage() + "\"");
                }
            }
        }
    }

    /**
     * Creates a transcoder that outputs application/vnd.rim.html.
     */    
    public SlipStreamTranscoder() {
        // Registers the one output type this transcoder produces, with the Accept line to send
        // upstream.
        outputAcceptMap.put(RIM_HTML_TYPE, ACCEPT_LINE);
    }

    /**
     * Returns a HashMap containing the output content type and the corresponding Accept header line
     * that should be sent to the server.
     */
    public HashMap getMapOfOutputToAcceptLine() {
        return outputAcceptMap;
    }

    /**
     * Sets the HttpRequest that generated the content being processed.
     * @param request   The HTTP request message.
     */
    public void setDeviceRequest(HttpRequest request) {
        // Takes effect for every later transcodeServer call on this instance until replaced.
        this.deviceRequest = request;
    }

    /**
     * Sets the URL of the content being processed.
     * @param url   The URL of the content being processed.
     */
    public void setURL(URL url) {
        this.url = url;
    }

    /**
     * @inheritDoc
     */    
    public void transcodeDevice(HttpRequest request) throws HttpContentTranscoderException {
    }
    
    /**
     * @inheritDoc
     */    
    public void transcodeDevice(HttpResponse response) throws HttpContentTranscoderException {
    }
    
    /**
     * @inheritDoc
     */     
    public void transcodeServer(HttpRequest request) throws HttpContentTranscoderException {
        byte[] content = request.getContent();
        
        // An empty or absent body is left untouched and no headers are rewritten.
        if( content == null || content.length == 0 ) {
            return;
        }
        
        try {
            // Any exception from here on, including one from header parsing, is logged by the
            // catch below instead of propagating. If it happens before setContent, the request
            // keeps its original body.
            String contentTypeHeader = request.getHeader("Content-Type").getValue();
            String contentType = ProtocolUtilities.getContentType(contentTypeHeader);
            String charsetValue = ProtocolUtilities.getCharsetValue(contentTypeHeader);
    
            Hashtable deviceProps = new Hashtable();
            
            // Header names are lower-cased so later lookups such as x-rim-image-threshold match
            // whatever case the sender used. If two names collide after lower-casing, the one
            // enumerated later wins.
            if( deviceRequest != null ) {
                Enumeration e = deviceRequest.getHeaders();
                while( e.hasMoreElements() ) {
                    HttpHeader header = (HttpHeader)e.nextElement();
                    deviceProps.put( header.getName().toLowerCase(), header.getValue() );
                }            
            }
            else { // No device request, so use the request's own HTTP headers
                Enumeration e = request.getHeaders();
                while( e.hasMoreElements() ) {
                    HttpHeader header = (HttpHeader)e.nextElement();
                    deviceProps.put( header.getName().toLowerCase(), header.getValue() );
                }

                // If x-rim-image-threshold is not specified, default to infinite threshold size
                if( deviceProps.get("x-rim-image-threshold") == null ) {
                    // Integer.MAX_VALUE stands for no threshold when the request did not give one.
                    deviceProps.put( "x-rim-image-threshold", Integer.toString(Integer.MAX_VALUE) );
                }

                // Store the device profile and gateway properties of the requesting device
                HttpHeader deviceIdHeader = request.getHeader("x-rim-deviceid");
                if ((deviceIdHeader != null) && (deviceIdHeader.getValue() != null)) {
                    String deviceIdValue = deviceIdHeader.getValue();
                    // The device id selects stored records; DeviceProfile and GWProperties data
                    // become the profile and x-rim-gw-properties entries, each only when its
                    // record exists.
                    DeviceStorageInterface storage = DeviceStorage.getDeviceStorageFor(deviceIdValue);
                    if( storage != null ) {
                        DeviceStorageRecord deviceProfile = storage.get("DeviceProfile");
                        if( deviceProfile != null ) {
                            deviceProps.put("profile", deviceProfile.getData());
                        }
                        DeviceStorageRecord gwProperties = storage.get("GWProperties");
                        if( gwProperties != null ) {
                            deviceProps.put("x-rim-gw-properties", gwProperties.getData());
                        }
                    }
                }
            }
            
            // An explicitly set URL wins, and Content-Location is consulted only when none was
            // set. A malformed value makes new URL throw MalformedURLException, which the catch
            // logs.
            URL transcodeURL = url;
            
            // In the case of transparently proxied requests an existing content-location header
            // may override the original URl and have different relative links
            if (transcodeURL == null) {
                HttpHeader contentLocationHeader = request.getHeader("content-location");
                if (contentLocationHeader != null)
                    transcodeURL = new URL(contentLocationHeader.getValue());
            }

            // The engine returns the whole new body at once, built from type, charset, original
            // bytes, the property table and the base URL.
            byte[] newContent = HtmlTranscodeEngine.transcode(contentType, charsetValue, content, deviceProps, transcodeURL);
            request.setContent(newContent);
            // Passing false updates Content-Length only if it already exists, whereas Content-Type
            // is created when missing so the new type is always stated.
            setHeader("Content-Length", Integer.toString(newContent.length), request, false);
            setHeader("Content-Type", RIM_HTML_TYPE, request, true);
        } 
        // Prevents exceptions from being propagated to the calling program
        catch (Exception e) {
            TranscoderLogger.log("http", ExceptionFormatter.format(e));
        }
    }

    /**
     * @inheritDoc
     */     
    public void transcodeServer(HttpResponse response) throws HttpContentTranscoderException {
        byte[] content = response.getContent();
        
        if( content == null || content.length == 0 ) {
            return;
        }

        // Declared outside the try so the finally block can log statistics and close it whatever
        // happened. It stays null unless a YK stream was fully configured.
        YKOutputStream codec = null;
        try {
            String contentTypeHeader = response.getHeader("Content-Type").getValue();
            String contentType = ProtocolUtilities.getContentType(contentTypeHeader);
            String charsetValue = ProtocolUtilities.getCharsetValue(contentTypeHeader);
    
            Hashtable deviceProps = new Hashtable();
            
            // Unlike the request path there is no fallback to the response's own headers, so
            // without a device request the table holds at most the two cookie entries.
            if( deviceRequest != null ) {
                Enumeration e = deviceRequest.getHeaders();
                while( e.hasMoreElements() ) {
                    HttpHeader header = (HttpHeader)e.nextElement();
                    deviceProps.put( header.getName().toLowerCase(), header.getValue() );
                }            
            }

            // Put Set-Cookie in deviceProps to store in session
            HttpHeader setCookie = response.getHeader("Set-Cookie");
            // Both cookie headers are copied under x-rim- names with all their values combined
            // into one entry, so repeated Set-Cookie lines are kept.
            if (setCookie != null) {
                deviceProps.put( "x-rim-set-cookie", setCookie.getCombinedValues() );
            }
    
            // Put Set-Cookie2 in deviceProps to store in session
            HttpHeader setCookie2 = response.getHeader("Set-Cookie2");
            if (setCookie2 != null) {
                deviceProps.put( "x-rim-set-cookie2", setCookie2.getCombinedValues() );
            }
    
            // Use xhtml / streaming only for gateway versions of 16.3 and later
            boolean useXHTML = false;
        
            // The value is parsed as major.minor. A value without '.' or with non-digits makes
            // substring or parseInt throw, and the outer catch logs it.
            String gwProperties = (String)deviceProps.get("x-rim-gw-properties");
            if (null != gwProperties) {
                int separatorIndex = gwProperties.indexOf('.');
                int major = Integer.parseInt(gwProperties.substring(0, separatorIndex));
                int minor = Integer.parseInt(gwProperties.substring(separatorIndex + 1));
                // For example, "16.3" gives 16*1000+3 = 16003, which qualifies; "16.10" gives
                // 16010 and also qualifies; "15.999" gives 15999 and does not.
                int versionAsInt = (major * 1000) + minor; // major.minor encoded as one integer
                if (16003 <= versionAsInt)
                    useXHTML = true;
            }
    
            // Tell the device when no BSM session is available
            HttpHeader deviceIdHeader = deviceRequest != null ? deviceRequest.getHeader("x-rim-deviceid") : null;
            String deviceIdValue = null;
            if( deviceIdHeader != null ) {
                deviceIdValue = deviceIdHeader.getValue();    
            }

            HttpHeader bsmIdHeader = deviceRequest != null ? deviceRequest.getHeader("x-rim-bsm-id") : null;
            String bsmIdValue = null;
            if( bsmIdHeader != null ) {
                bsmIdValue = bsmIdHeader.getValue();
            }

            // Either id may be null here. A null session result adds x-rim-bsm-session: none,
            // creating the header if absent.
            if( SessionIdResolver.resolve(deviceIdValue, bsmIdValue) == null ) {
                setHeader("x-rim-bsm-session", "none", response, true);
            }

            // Stream to the device only if the gateway supports it and streaming is enabled
            OutputStream deviceOS = response.getDeviceOutputStream();
            boolean verbose = false;
            LoggingOutputStream loggingOS = null;

            byte[] newContent;
            // Streaming needs a gateway at 16.3 or later, a device stream from the response, and
            // the streaming property, which defaults to true. useXHTML can only be true when
            // x-rim-gw-properties came from deviceRequest, so deviceRequest is non-null inside
            // this branch.
            if (useXHTML && deviceOS != null && RimPublicProperties.getInstance().getBooleanProperty("application.handler.http.streaming", true))
            {
                this.response = response;

                // Optionally install verbose logging output stream
                if (RimPublicProperties.getInstance().getBooleanProperty("application.handler.http.logging.verbose", false)){
                    // Streams are wrapped from the device outward: logging first, then
                    // ResponseOutputStream, then the optional YK codec. The logger therefore
                    // records the bytes leaving the response stream, compressed when YK is on.
                    deviceOS = loggingOS = new LoggingOutputStream(deviceOS);
                    verbose = true;
                }

                // Install response output stream
                deviceOS = new ResponseOutputStream(deviceOS);
		
                // Install yk (compression) output stream if the user agent can accept it and compression is enabled
                HttpHeader acceptEncoding = deviceRequest.getHeader("x-rim-accept-encoding");
                String acceptEncodingValue = null;
                if ( acceptEncoding != null ) {
                    acceptEncodingValue = acceptEncoding.getValue();
                }
                // Negotiation runs only if the device sent x-rim-accept-encoding and the native
                // library loaded.
                if ((acceptEncodingValue != null) && compressionEnabled) {
                    StringTokenizer tokenizer = new StringTokenizer(acceptEncodingValue, ",");
                    while (tokenizer.hasMoreTokens()) {
                        // Each comma-separated entry is split at its first ';' into a coding name
                        // and its attribute text. For "yk;v=2;m=128", typeProps is "yk" and props
                        // is "v=2;m=128"; an entry without ';' keeps the whole entry in both.
                        String typeProps = tokenizer.nextToken().trim();
                        String props = typeProps;
                        int firstSemiColon = typeProps.indexOf(';');
                        if (firstSemiColon != -1) {
                            typeProps = typeProps.substring(0, firstSemiColon);
                            props = props.substring(firstSemiColon + 1);
                        }
                        // Only YK compression is supported
                        if (typeProps.toLowerCase().equals("yk")) {
                            if (null != deviceOS) {
                                // The codec wraps the response stream but becomes deviceOS only
                                // after every option is set, so any failure leaves the
                                // uncompressed chain in place.
                                codec = new YKOutputStream(deviceOS);
                                try {
                                    // Set the codec version (if specified)
                                    String codecVersion = ProtocolUtilities.getAttributeValue(props,"v",";");
                                    // If the device names a version the codec refuses, compression
                                    // is dropped for this response rather than failing it; without
                                    // a v attribute no version is set.
                                    if ((null != codecVersion) && (!codec.setCodecVersion(Integer.parseInt(codecVersion)))) {
                                        // Failed to set the codec version, disable compression
                                        codec = null;
                                    } else {
                                        // Set the minimum symbol length (if specified)
                                        String minlength = ProtocolUtilities.getAttributeValue(props,"m",";"); 
                                        // 256 is used when the m attribute is absent. A
                                        // non-numeric value throws NumberFormatException, which
                                        // the inner catch turns into no compression.
                                        int minimumSymbolLength = 256;
                                        if (null != minlength) {
                                            minimumSymbolLength = Integer.parseInt(minlength);
                                        }
                
                                        codec.setEncodeOption(new YKEncodeOption(0, minimumSymbolLength));
                                    
                                        codec.setEncodeOption(new YKEncodeOption(1, 0));

                                        // Install the codec output stream
                                        deviceOS = codec;
                                    }
                                } catch(Exception e) {
                                    // Disable compression on any parsing or codec error
                                    codec = null;
                                }
                            }
                            // The first yk entry ends the scan whether or not its setup succeeded,
                            // so a later yk entry is never tried.
                            break;
                        }
                    }
                }
                // The header is added only when the codec actually became the outermost stream, so
                // yk-mixed is announced exactly when output goes through YK.
                if (deviceOS instanceof YKOutputStream) {
                    setHeader("x-rim-transfer-encoding", "yk-mixed", response, true);
                }
                // The engine writes to deviceOS and receives this object. A null return means the
                // body went out on the stream, which is handled below.
                newContent = HtmlTranscodeEngine.transcodeToStream(contentType, charsetValue, content, deviceProps, url, deviceOS, this);
            }
            else
            {
                 newContent = HtmlTranscodeEngine.transcode(contentType, charsetValue, content, deviceProps, url);
            }
            
            // A non-null result takes the buffered route even on the streaming branch, replacing
            // the body and setting headers as in the request path.
            if (null != newContent)
            {
                // Content was not streamed, so send it as the response body
                response.setContent(newContent);
                setHeader("Content-Length", Integer.toString(newContent.length), response, false);
                setHeader("Content-Type", RIM_HTML_TYPE, response, true);
            }
            else
            {
                // Confirm that the response content was sent
                response.setContentSent(true);
                
                // If verbose logging is enabled, keep the logged content as the response content
                if (verbose) {
                    // The logged bytes, compressed if YK was on, become the stored response
                    // content. Content-Length is updated only if already present.
                    if (loggingOS != null) {
                        newContent = loggingOS.getLoggedBytes();
                    	response.setContent(newContent);
                        setHeader("Content-Length", Integer.toString(newContent.length), response, false);
                    }
                }
            }
        } 
        catch (StreamingAbortException sae) {
            // Ignore
        }
        // Prevents exceptions from being propagated to the calling program
        catch (Exception e) {
            // Logged and swallowed, so the caller sees the response in whatever state it had
            // reached.
            TranscoderLogger.log("http", ExceptionFormatter.format(e));
        }
        finally
        {
            // Log compression statistics
            if (null != codec)
            {
            	// Runs after success, streaming abort or error alike, whenever a codec was
            	// installed; an IOException here is ignored.
            	try {
                    codec.setPassthroughMode(!codec.getPassthroughMode());
                    YKStatistics ykStatistics = codec.getStatistics();
                    if (null != ykStatistics) {
                        try {
                            StringBuilder messageBuffer = new StringBuilder();
                            messageBuffer.append("URL = ");
                            messageBuffer.append(url);
                            messageBuffer.append(" : S0 (start symbol) length = ");
                            messageBuffer.append(ykStatistics.getStartSymbolLength());
                            messageBuffer.append(", S0 (start symbol) null count = ");
                            messageBuffer.append(ykStatistics.getStartSymbolNullCount());
                            messageBuffer.append(", Symbol count = ");
                            messageBuffer.append(ykStatistics.getSymbolCount());
                            messageBuffer.append(", Shortest symbol length = ");
                            messageBuffer.append(ykStatistics.getShortestSymbolLength());
                            messageBuffer.append(", Longest symbol length = ");
                            messageBuffer.append(ykStatistics.getLongestSymbolLength());
                            messageBuffer.append(", Mean symbol length = ");
                            messageBuffer.append(ykStatistics.getMeanSymbolLength());
                            messageBuffer.append(", Input byte count = ");
                            messageBuffer.append(ykStatistics.getInputByteCount());
                            messageBuffer.append(", Output byte count = ");
                            messageBuffer.append(ykStatistics.getOutputByteCount());
                            messageBuffer.append(", YK encoded byte count = ");
                            messageBuffer.append(ykStatistics.getYKEncodedByteCount());
                            messageBuffer.append(", Passthrough byte count = ");
                            messageBuffer.append(ykStatistics.getPassthroughByteCount());
                            // One log entry per response with every codec counter and the URL.
                            TranscoderLogger.log(100, "HTTP", messageBuffer.toString());

                            // Record compression statistics
                            net.rim.shared.StatisticsLogger.logValue("SlipStreamTextCompressionInBytes", ykStatistics.getInputByteCount() - ykStatistics.getPassthroughByteCount());
                            // Here and in the line above, the fully qualified name is needed
                            // because the nested StatisticsLogger shadows the simple name. In and
                            // out totals both subtract passthrough bytes; for example, input 1000,
                            // output 400 and passthrough 100 give 900 in and 300 out.
                            net.rim.shared.StatisticsLogger.logValue("SlipStreamTextCompressionOutBytes", ykStatistics.getOutputByteCount() - ykStatistics.getPassthroughByteCount());
                            net.rim.shared.StatisticsLogger.logValue("SlipStreamTextCompressionPassBytes", ykStatistics.getPassthroughByteCount());

                            // The inner finally disposes the statistics even if logging or
                            // accumulation throws.
                            if (null != statisticsLogger) {
                                statisticsLogger.accumulate(ykStatistics);
                            }
                        } finally {
                            ykStatistics.dispose();
                        }
                    }
                	codec.close(false);
            	} catch (IOException e) {
                    // Ignore
            	}
            }
        }
    }
    
    /**
     * Overwrites an existing header's value. When the header is absent, it adds a new one only if
     * createHeader is true, so false means update-only. It serves requests and responses through
     * their shared HttpTransmission type.
     */
    private void setHeader(String headerName, String headerValue, HttpTransmission response, boolean createHeader) {
        HttpHeader header = response.getHeader(headerName);
        if (header != null) {
            header.setValue(headerValue);
        } else if (createHeader) {
            response.putHeader( new HttpHeader(headerName, headerValue) );
        }
    }    

    /**
     * Prepares and sends the saved response's headers for streaming, with the RIM type and no
     * Content-Length. It throws NullPointerException if no streaming transcode has set response.
     */
    public void sendResponseHeaders() throws IOException
    {
        // Streamed content has no known length
        response.removeHeader("Content-Length");
        setHeader("Content-Type", RIM_HTML_TYPE, response, true);

        // Send headers to client
        response.sendHeaders();
    }


    /**
     * The StatisticsLogger class implements a TimerTask to output a statistics log entry at regular intervals.
     */
    private static class StatisticsLogger extends TimerTask {
        /**
         * intervalEnd is null in the live logger except inside rotate, and set in the copies
         * rotate returns.
         */
        private Date intervalStart;
        private Date intervalEnd;
        /**
         * Running totals summed from every accumulate call since the last rotation, held as long
         * to leave room for a day's bytes.
         */
        private long inputByteCount;
        private long outputByteCount;
        private long ykEncodedByteCount;
        private long passthroughByteCount;

        /**
         * Construct a statistics logging object.
         */
        public StatisticsLogger() {
            // Record the creation time for the first statistics logging interval
            intervalStart = new Date();
        }

        /**
         * Construct a copy of a statistics logging object.
         * @param statisticsLogger Statistics logging object to copy.
         */
        private StatisticsLogger(StatisticsLogger statisticsLogger) {
            // Copy logging interval and byte counters
            intervalStart = (Date)statisticsLogger.intervalStart.clone();
            // clone needs intervalEnd to be non-null, which is why rotate sets it before copying.
            intervalEnd = (Date)statisticsLogger.intervalEnd.clone();
            inputByteCount = statisticsLogger.inputByteCount;
            outputByteCount = statisticsLogger.outputByteCount;
            ykEncodedByteCount = statisticsLogger.ykEncodedByteCount;
            passthroughByteCount = statisticsLogger.passthroughByteCount;
        }

        /**
         * Synchronized with rotate so each response's counts land wholly in one interval.
         */
        public synchronized void accumulate(YKStatistics statistics) {
            inputByteCount += statistics.getInputByteCount();
            outputByteCount += statistics.getOutputByteCount();
            ykEncodedByteCount += statistics.getYKEncodedByteCount();
            passthroughByteCount += statistics.getPassthroughByteCount();
        }

        /**
         * Freezes the finished interval into a copy and starts the next at the same instant, so
         * intervals abut with no gap; all of this happens under the object's lock.
         */
        private synchronized StatisticsLogger rotate() {
            // Update logging interval
            intervalEnd = new Date();

            // Copy current statistics into a new logging object
            StatisticsLogger statisticsLogger = new StatisticsLogger(this);

            // Update logging interval and reset byte counters
            intervalStart = intervalEnd;
            intervalEnd = null;
            inputByteCount = 0;
            outputByteCount = 0;
            ykEncodedByteCount = 0;
            passthroughByteCount = 0;
            return statisticsLogger;
        }

        /**
         * Run the statistics logging task.
         */
        public void run() {
            // Take the statistics of the finished interval and log them
            StatisticsLogger statisticsLogger = rotate();
            // The elapsed milliseconds are wrapped in a Date. The hour part comes from integer
            // division, so it can exceed 23, while minutes, seconds and milliseconds come from the
            // Date fields. A full day of 86400000 ms gives an hour part of 24.
            Date interval = new Date(statisticsLogger.intervalEnd.getTime() - statisticsLogger.intervalStart.getTime());
            StringBuilder messageBuffer = new StringBuilder();
            messageBuffer.append(String.format("INTERVAL = %1$d:%2$tM:%2$tS.%2$tL", interval.getTime() / 3600000L, interval));
            messageBuffer.append(", Input byte count = ");
            messageBuffer.append(statisticsLogger.inputByteCount);
            messageBuffer.append(", Output byte count = ");
            messageBuffer.append(statisticsLogger.outputByteCount);
            messageBuffer.append(", YK encoded input byte count = ");
            // Encoded input is derived, not accumulated: input minus passthrough, so 5000 in with
            // 1200 passed through gives 3800.
            messageBuffer.append(statisticsLogger.inputByteCount - statisticsLogger.passthroughByteCount);
            messageBuffer.append(", YK encoded output byte count = ");
            messageBuffer.append(statisticsLogger.ykEncodedByteCount);
            messageBuffer.append(", Passthrough byte count = ");
            messageBuffer.append(statisticsLogger.passthroughByteCount);
            TranscoderLogger.log(3, "http", messageBuffer.toString());
        }
    }
}
