/*
 * Runs one HTTP request per connect call on a new thread and reports the outcome to the callback
 * given at construction. The worker configures an HttpURLConnection from the request's URL,
 * method, timeout, headers and optional body. It then reads the whole response body, including the
 * body of an error status, and builds a ReconHttpResponse from it. A timeout becomes a TIMEOUT
 * error; any other exception becomes an UNKNOWN error that carries the exception's class name and
 * message.
 */
package com.elvotec.webapi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class ReconHttpClient {
	private static final String TAG = ReconHttpClient.class.getSimpleName();
	
	private final IReconHttpCallback callback;
	
	public ReconHttpClient(IReconHttpCallback callback) {
		this.callback = callback;
	}
	
	public void connect(final int requestId, final ReconHttpRequest request) {
		// Returns at once; callbacks arrive on this new thread, not on the caller's thread.
		new Thread(new ReconConnection(requestId, request)).start();
	}
	
	private class ReconConnection implements Runnable {
		private final int requestId;
		private final ReconHttpRequest request;
		/**
		 * Kept as a field so the finally block can still disconnect it after an exception thrown
		 * once it is opened.
		 */
		private HttpURLConnection conn;
		
		public ReconConnection(int requestId, ReconHttpRequest request) {
			this.requestId = requestId;
			this.request = request;
		}

		@Override
		public void run() {
			try {
				Log.i(TAG, String.format("Opening WebAPI connection to: %s (%s)", request.getUrl().toString(), request.getHttpMethod()));
				conn = (HttpURLConnection) request.getUrl().openConnection();

				Log.i(TAG, "Timeout value: " + request.getTimeout());
				// default connection/read timeout is 15s (0x3a98). 
				conn.setConnectTimeout(request.getTimeout());
				// A request timeout of 0 means no limit, and a negative value makes
				// HttpURLConnection throw, which is reported as UNKNOWN.
				conn.setReadTimeout(request.getTimeout());
				conn.setRequestMethod(request.getHttpMethod());
				
				// Headers and the method must be set before addReqBody, because getOutputStream
				// connects, and HttpURLConnection rejects property changes after that.
				addReqHeaders(conn, request.getHeaders());
				conn.setRequestProperty("Connection", "close"); // don't keep the connection alive
				addReqBody(conn, request.getBody());
							
				// When a body was written the connection is already open, and this call then has
				// no further effect.
				conn.connect();
				
				byte[] responseBody = readAllBytes(conn);
				conn.disconnect();
				
				callback.onReceive(requestId, new ReconHttpResponse(conn.getResponseCode(), conn.getRequestMethod(), conn.getURL(), conn.getHeaderFields(), responseBody));

			} catch (SocketTimeoutException e) {
				callback.onError(requestId, IReconHttpCallback.ERROR_TYPE.TIMEOUT, "Connection/Read timeout");
			} catch (Exception e) {
				Log.e(TAG, "Caught exception: " + e.getMessage());
				e.printStackTrace();
				// Produces messages such as "UnknownHostException: " followed by the exception
				// text.
				callback.onError(requestId, IReconHttpCallback.ERROR_TYPE.UNKNOWN, e.getClass().getSimpleName() + ": " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}		
	}
	
    // HELPER FUNCTIONS //

	private static void addReqHeaders(HttpURLConnection conn, Map<String, List<String>> headers) {
		// A null map adds nothing. Each value becomes its own header line, so Accept mapped to [a,
		// b] sends two Accept headers.
		if (headers != null) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String val : header.getValue()) {
                	conn.addRequestProperty(header.getKey(), val);
                }
			}
		}
	}

	private static void addReqBody(HttpURLConnection conn, byte[] body) throws IOException {
		// A null body skips output entirely. Fixed-length streaming sends a Content-Length equal
		// to body.length instead of buffering the body first.
		if (body != null) {
	        conn.setDoOutput(true);
	        conn.setFixedLengthStreamingMode(body.length);
	        conn.getOutputStream().write(body);
	        conn.getOutputStream().close();
		}
	}
	
	private static byte[] readAllBytes(HttpURLConnection conn) throws IOException {
		BufferedInputStream bis;		
		try {
			bis = new BufferedInputStream(conn.getInputStream());
		} catch (FileNotFoundException e) {
			// the server could return a non 200 code (causing FileNotFoundException); with no
			// body there is no error stream, and the body is empty
			InputStream error = conn.getErrorStream();
			// The result is always a readable stream, so an error status with no body yields an
			// empty array instead of an exception.
			bis = new BufferedInputStream(error != null ? error : new ByteArrayInputStream(new byte[0]));
		}
		
		// The buffer starts at 64 bytes and grows as data is appended; bytes are copied in chunks
		// of up to 64.
		ByteArrayBuffer baf = new ByteArrayBuffer(64);
		
		byte[] buff = new byte[64];
		while (true) {
			int len = bis.read(buff);
			// read returns -1 only at the end of the stream, so the loop consumes the whole body.
			if (len == -1) {
				break;
			}

			baf.append(buff, 0, len);
		}
		
		bis.close();
		return baf.toByteArray();
	}
}
