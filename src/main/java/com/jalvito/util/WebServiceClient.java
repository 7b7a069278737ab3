/*
 * Each public send method funnels into execute. execute reads the user token on the calling thread
 * and runs request on the shared pool. request opens the connection, writes any body, sorts the
 * status and reads the reply through readAll. The outcome is posted back through one Handler on
 * the main looper, so callbacks do not run on the pool thread.
 */
package com.jalvito.util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the conference server. Each request runs on a background executor; its callback
 * runs on the main thread. The signed-in user's token (preference USER_TOKEN) goes with every
 * request in the header X-User-Token. A reply with status below 500 (4xx replies carry the JSON
 * error shape, see JSonParser) goes to onResponseReceived; a network failure or a 5xx status goes
 * to onError.
 */
public class WebServiceClient {

	public static final String TOKEN_HEADER = "X-User-Token";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * A cached pool starts threads as requests arrive and reuses idle ones, so concurrent requests
	 * do not wait behind one another.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface IWebserviceCallback {
		void onResponseReceived(byte[] response);

		void onError(Exception e);
	}

	/**
	 * The error handed to onError: execute wraps each IOException as a connection error, while
	 * request throws one with connectionError false for a 5xx status.
	 */
	public static class WebServiceException extends Exception {
		private static final long serialVersionUID = 1L;

		// true when no reply came (network failure), false when a reply came but was an error
		private final boolean connectionError;

		public WebServiceException(String message, boolean connectionError) {
			super(message);
			this.connectionError = connectionError;
		}

		public boolean isConnectionError() {
			return connectionError;
		}
	}

	public static void doGet(String url, IWebserviceCallback callback) {
		execute("GET", url, null, null, callback, false);
	}

	public static void doDelete(String url, IWebserviceCallback callback) {
		execute("DELETE", url, null, null, callback, false);
	}

	/** POST of the params as form fields (application/x-www-form-urlencoded). */
	public static void doPost(String url, Map<String, String> params, IWebserviceCallback callback) {
		doPost(url, params, callback, false);
	}

	/** As doPost(url, params, callback); with retry, a request that got no reply is sent once more. */
	public static void doPost(String url, Map<String, String> params, IWebserviceCallback callback, boolean retry) {
		// The form is encoded here, on the caller's thread, before the request is queued.
		execute("POST", url, encodeForm(params), "application/x-www-form-urlencoded; charset=UTF-8", callback, retry);
	}

	/** POST of the JSON object as the body (application/json). */
	public static void doPost(String url, JSONObject json, IWebserviceCallback callback) {
		execute("POST", url, json.toString(), "application/json; charset=UTF-8", callback, false);
	}

	public static String convertResponseToString(byte[] response) throws UnsupportedEncodingException {
		return new String(response, "UTF-8");
	}

	private static String encodeForm(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty field, so {name=null} becomes "name=". Keys and
				// values are percent-encoded as UTF-8, so a space becomes "+", and fields follow
				// the map's iteration order.
				String value = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static void execute(final String method, final String url, final String body, final String contentType,
			final IWebserviceCallback callback, final boolean retry) {
		// The token is read once, before queuing: the request and any retry send it as it stood at
		// call time, even if the user signs out meanwhile.
		final String token = PreferencesUtil.getString("USER_TOKEN");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] reply;
					try {
						reply = request(method, url, body, contentType, token);
					} catch (IOException e) {
						// Only an IOException is retried, and only once. A second IOException, or
						// the WebServiceException for a 5xx status, falls to the outer catch.
						if (!retry) {
							throw e;
						}
						reply = request(method, url, body, contentType, token);
					}
					final byte[] response = reply;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponseReceived(response);
						}
					});
				} catch (Exception e) {
					final Exception error;
					// IOExceptions become connection errors that keep the original as cause; other
					// exceptions, including the 5xx WebServiceException, reach onError unchanged.
					if (e instanceof IOException) {
						error = new WebServiceException(e.toString(), true);
						error.initCause(e);
					} else {
						error = e;
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(error);
						}
					});
				}
			}
		});
	}

	private static byte[] request(String method, String url, String body, String contentType, String token)
			throws IOException, WebServiceException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			// Without a stored token the header is left out.
			if (token != null && token.length() > 0) {
				connection.setRequestProperty(TOKEN_HEADER, token);
			}
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Content-Length is the body's UTF-8 byte count, not its character count: "Zoë"
				// counts 4 bytes.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			// getResponseCode sends the request if it is not yet sent and waits for the status
			// line; READ_TIMEOUT bounds that wait.
			int status = connection.getResponseCode();
			if (status >= 500) {
				throw new WebServiceException("HTTP " + status + " " + method + " " + url, false);
			}
			// For 4xx replies getInputStream throws, so the body comes from the error stream; a
			// 404 with a JSON error body thus reaches onResponseReceived.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return readAll(in);
		} finally {
			// disconnect runs on every path, including the 5xx throw.
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getErrorStream returns null when the server sent no body; that case reads as an empty
		// array, so a callback can get a zero-length reply.
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 only at end of stream; each chunk of up to 8192 bytes is copied with
			// its real length n.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
