/*
 * Command-line harness that loads HTML from an http URL, from standard input ("-") or from a file,
 * then runs HtmlTranscodeEngine.transcode on it ITERATIONS times. It prints the mean time per
 * transcode in milliseconds and writes the last pass's output to OUTPUT-FILE. The shared
 * ServiceSession is started and stopped only when a device argument is given.
 */
package net.rim.protocol.http.content.transcoder.vnd.rim.html;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Hashtable;

import net.rim.ippp.core.gateway.service.session.ServiceSession;
import net.rim.ippp.cache.html.HtmlTranscodeEngine;
import net.rim.ippp.cache.html.SlipStreamTranscoder;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Main class for transcoding HTML content from a URL, a file or standard input.  Fetches URLs using Apache HttpClient.
 */
public final class Transcoder extends SlipStreamTranscoder {
    
    public static final void main (String[] args)
    {
		try {
			ByteArrayOutputStream   os = null;
			int                     iterations = 0;
			long                    time_total = 0;
			byte[]                  data;   
			URL                     url;                                               
			
			// Later optional arguments are read by position, so one can only be given if every
			// argument before it is also given.
			if (args.length < 3) {
				System.out.println("Usage: Transcoder URL OUTPUT-FILE ITERATIONS [DEVICE-TO-SIMULATE] [NUM-IMAGES-TO-FETCH] [IMAGE-QUALITY] [RDF-VERSION] [MARKUP-VERSION]");
				return;
			}
			
			// Only the plain http scheme is fetched; any other string, including an https URL, is
			// opened as a file path.
			if (args[0].startsWith("http://")) {
				url = new URL(args[0]);
				
				HostConfiguration hc = new HostConfiguration();
				HttpClient c = new HttpClient();
				hc.setHost(url.getHost(), url.getPort(), url.getProtocol());
				String p = url.getPath();
				String q = url.getQuery();
				// The GET method is built from the path alone, so the query is added back by hand.
				if (q != null) {
					p += "?" + q;
				}
				
				// Get
				GetMethod g = new GetMethod(p);
				g.setFollowRedirects(true);
				c.executeMethod(hc, g);
				
				// Any status other than 200 prints the code and returns, skipping the final
				// System.exit.
				if(g.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
					System.out.println("Error: " + g.getStatusLine().getStatusCode() + " " + g.getStatusText());
					return;
				}
				
				data = g.getResponseBody();
			}
			else if ("-".equals(args[0])) {
				// Standard input
				ByteArrayOutputStream boutput = new ByteArrayOutputStream(2048);
				byte[] buffer = new byte[512];
				
				while (true) {
					int bytesRead = System.in.read(buffer, 0, buffer.length);
					if (bytesRead == -1) {
						break;
					}
					
					boutput.write(buffer, 0, bytesRead);
				}
				
				data = boutput.toByteArray();
				// Input that did not come from a URL still needs a base URL for the engine, so a
				// fixed one is passed.
				url=new URL("http://www.cnn.com");
			}
			else {
				FileInputStream fis = new FileInputStream(args[0]);
				data = new byte[fis.available()];
				
				url=new URL("http://www.cnn.com");
				fis.read(data);
				fis.close();
			}
			
			// A device argument turns on the ServiceSession; it is stopped only after the output
			// file is written.
			if (args.length > 3) {
				ServiceSession.getInstance().configure(20);
				ServiceSession.getInstance().start();
			}
			
			iterations = Integer.parseInt(args[2]);
			if (iterations < 1) {
				throw new IllegalArgumentException("ITERATIONS must be at least 1");
			}
			
			String rdfUrl = "http://www.device-profiles.example/go/mobile/profiles/uaprof/6710/4.0.0.rdf";
			
			// With an RDF version, the profile path uses it; with only a device, the default
			// version is used. With neither, the default URL is never sent, because "profile" is
			// only added when a device is given.
			if (args.length > 6) {
				rdfUrl = "http://www.device-profiles.example/go/mobile/profiles/uaprof/" + args[3] + "/" + args[6] + ".rdf";
			}
			else if (args.length > 3) {
				rdfUrl = "http://www.device-profiles.example/go/mobile/profiles/uaprof/" + args[3] + "/4.0.0.rdf";
			}
			
			String imageThreshold = "0";
			
			if (args.length > 4) {
				imageThreshold = args[4];
			}
			
			String imageQuality = "1";
			
			if (args.length > 5) {
				imageQuality = args[5];
			}
			
			// Each pass makes a new stream and header table, so only the last pass's bytes reach
			// the file. Since iterations is at least 1, os is set before it is used.
			for (int i=0; i<iterations; i++) {
				os=new ByteArrayOutputStream(1024);
				Hashtable h = new Hashtable();
				
				if (args.length > 7) {
					h.put("x-rim-gw-properties", args[7]);
				}
				else {
					h.put("x-rim-gw-properties", "16.7");
				}
				
				h.put("x-rim-transcode-content", "*/*"); 
				h.put("accept", "application/vnd.rim.html, text/html, text/css, */*"); 
				h.put("x-rim-image-threshold", imageThreshold);
				h.put("x-rim-img-setting", "q=" + imageQuality + ";c=35");
				
				if (args.length > 3) {
					h.put("profile", rdfUrl);
				}
				
				// Collecting garbage before the clock starts keeps leftovers from earlier passes
				// out of the timed call.
				System.gc();
				
				byte[] buf;
				
				long t = System.currentTimeMillis();
				
				buf=HtmlTranscodeEngine.transcode("text/html", data, h, url);
				
				time_total += (System.currentTimeMillis()-t);
				os.write(buf);
				os.close();
			}
			
			// Mean time, for example 3 passes totalling 450 ms prints 150.0.
			System.out.println("  " + args[0] + "\tSucceed\t" + ((double)time_total)/iterations);
			FileOutputStream f = new FileOutputStream(args[1]);
			f.write(os.toByteArray());
			f.close();
			
			if (args.length > 3) {
				ServiceSession.getInstance().stop();
			}
		}
		catch (Throwable t) {
			// Any Throwable, including a non-numeric ITERATIONS, is reported as a failed run.
			t.printStackTrace(); 
			System.out.println(args[0] + "\tFailed");
		}
		
		// Reached after success or a caught failure, but not after the usage or HTTP-status
		// returns.
		System.exit(0);
    }
}
