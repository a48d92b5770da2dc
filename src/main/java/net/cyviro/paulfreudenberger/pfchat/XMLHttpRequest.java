/*
 * Performs one HTTP request per instance on Android, shaped like a browser XMLHttpRequest. open
 * records the method, URL and async flag, setRequestHeader collects headers, and send or
 * send(FormData) queues an AsyncTask. That task follows 301/302/303 redirects by hand, reads the
 * whole body as UTF-8 and records the status code. On completion it sets responseText and
 * readyState DONE, then calls the listener with this instance. open must come before send, because
 * send throws unless readyState is OPENED.
 */
package net.cyviro.paulfreudenberger.pfchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class XMLHttpRequest {
	public static final int READY_STATE_UNSENT = 0;
	public static final int READY_STATE_OPENED = 1;
	public static final int READY_STATE_HEADERS_RECEIVED = 2;
	public static final int READY_STATE_LOADING = 3;
	public static final int READY_STATE_DONE = 4;
	public static final int HTTP_STATUS_OK = 200;

	public static final int HTTP_MOVED_TEMP = 302;
	public static final int HTTP_MOVED_PERM = 301;
	public static final int HTTP_SEE_OTHER = 303;

	/**
	 * Public so the listener can read them; status stays 0 when no response code was obtained.
	 */
	public int status = 0, readyState = 0;
	public String responseText = null;

	public static final String ENCODING_TYPE = "UTF-8";

	private String
		requestMethod = null,
		url = null,
		postContent = null;

	private boolean
		requestIsAsynchronous = true;

	private Map<String, String> requestHeaders = null;

	private Context context = null;
	private OnReadyStateChangeListener mListener = null;

	/**
	 * Alias of this, passed to the listener both from send and from the inner AsyncTask.
	 */
	private XMLHttpRequest that = this;

	public static interface OnReadyStateChangeListener {
		public void onReadyStateChange(XMLHttpRequest xhr);
	}

	public void setOnReadyStateChangeListener(OnReadyStateChangeListener listener) {
		mListener = listener;
	}

	private String getPostContent() {
		return postContent;
	}

	private String getRequestMethod() {
		return requestMethod;
	}

	private String getURL() {
		return url;
	}

	private Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	private void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	private void setReadyState(int readyState) {
		this.readyState = readyState;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	private boolean networkIsAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public XMLHttpRequest(Context context) {
		this.context = context;
		requestHeaders = new HashMap<String, String>();
	}

	public void open(String requestMethod, String url, boolean requestIsAsynchronous) {
		// Upper-casing lets "post" match the "POST" check in connectionWrapper; every other method
		// is sent as GET.
		this.requestMethod = requestMethod.toUpperCase();
		this.url = url;
		this.requestIsAsynchronous = requestIsAsynchronous;
		this.readyState = XMLHttpRequest.READY_STATE_OPENED;
	}

	public void setRequestHeader(String header, String value) {
		// A later call with the same name replaces the value; keys are case-sensitive, so
		// "Content-type" and "Content-Type" would both be kept.
		requestHeaders.put(header, value);
	}

	public void send() {
		// For POST this still sends a body, with Content-Length 0.
		send("");
	}

	public void send(String mPost) {
		// Without an active connected network nothing is sent; the request finishes at once with
		// status 0 and an empty responseText, and the listener is called.
		if(networkIsAvailable()) {
			// Only an opened instance that has not been sent yet is accepted here.
			if(this.readyState != XMLHttpRequest.READY_STATE_OPENED) {
				throw new RuntimeException("You are only allowed to send data via XMLHttpRequest once per Instance");
			}

			try {
				postContent = mPost;
				new RequestWrapper().execute(this);
			} catch(Exception e) {
				responseText = "";
			}
			// Set right after the task is queued; onPostExecute later moves it to DONE on the main
			// thread.
			readyState = XMLHttpRequest.READY_STATE_LOADING;
		} else {
			responseText = "";
			readyState = XMLHttpRequest.READY_STATE_DONE;
			if(mListener != null) mListener.onReadyStateChange(that);
		}
	}

	public void send(FormData formData) {
		// Set even when formData has no entries.
		requestHeaders.put("Content-type", "application/x-www-form-urlencoded");

		StringBuilder postData = new StringBuilder();
		try {
			// Entries a="x y" and b="1&2" produce "a=x+y&b=1%262", since URLEncoder turns a space
			// into + and & into %26.
			for(Map.Entry<String, String> e : formData.entries()) {
				if(postData.length() != 0) postData.append('&');
				postData.append(URLEncoder.encode(e.getKey(), ENCODING_TYPE));
				postData.append('=');
				// A null value is encoded as the text "null".
				postData.append(URLEncoder.encode(String.valueOf(e.getValue()), ENCODING_TYPE));
			}
		} catch(Exception e) {
			// If encoding fails, the pairs built up to that point are still sent.
			responseText = "";
		}

		send(postData.toString());
	}

	private class RequestWrapper extends AsyncTask<XMLHttpRequest, Void, String> {
		@Override
		protected String doInBackground(XMLHttpRequest ... xhrList) {
			XMLHttpRequest xhr = xhrList[0];
			String responseText = "",
					url = xhr.getURL();
			HttpURLConnection urlConnection = null;

			int i = 0,
				statusCode = 0;

			try {
				boolean redirect;
				// Follow redirects manually, at most a few times; after that the last response is read
				while(i <= 5) {
					redirect = false;
					// The connection of a redirect is released before the next one is opened.
					if(urlConnection != null) urlConnection.disconnect();
					// The body and method are sent again to every redirect target.
					urlConnection = connectionWrapper(url, xhr.getRequestMethod(), xhr.getPostContent().getBytes(ENCODING_TYPE));
					statusCode = urlConnection.getResponseCode();

					// Any other status ends the loop, for example 404; getInputStream throws for
					// codes of 400 and above, so responseText then ends up empty.
					if(statusCode != HTTP_STATUS_OK) {
						if(statusCode == HTTP_MOVED_TEMP
								|| statusCode == HTTP_MOVED_PERM
								|| statusCode == HTTP_SEE_OTHER)
							redirect = true;
					}

					if(!redirect) break;

					url = urlConnection.getHeaderField("Location");
					++i;
				}

				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// The \A delimiter makes next() return the whole stream as one token; an empty
				// body yields no token, hence the hasNext check.
				Scanner scanner = new Scanner(in, ENCODING_TYPE).useDelimiter("\\A");
				responseText = scanner.hasNext() ? scanner.next() : "";
				scanner.close();
			} catch(Exception e) {
				responseText = "";

			} finally {
				if(urlConnection != null) urlConnection.disconnect();
			}

			// Runs on the background thread before onPostExecute, even after an exception; it
			// keeps the last code received, or 0 if none was.
			setStatus(statusCode);

			return responseText;
		}

		@Override
		protected void onPostExecute(String responseText) {
			// Runs on the main thread with the value returned by doInBackground.
			setResponseText(responseText);
			setReadyState(XMLHttpRequest.READY_STATE_DONE);
			if(mListener != null) mListener.onReadyStateChange(that);
		}

		private HttpURLConnection connectionWrapper(String url, String requestMethod, byte[] postDataBytes) {
			HttpURLConnection urlConnection;

			try {
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				// HttpURLConnection follows some redirects itself, so the manual loop sees only
				// those it does not follow.
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setUseCaches(false);

				// Custom headers are only applied to POST, which is also sent with an empty body.
				if(requestMethod.equals("POST")) {
					urlConnection.setRequestMethod("POST");

					Map<String, String> customHeaders = getRequestHeaders();

					for(Map.Entry<String, String> e : customHeaders.entrySet()) {
						urlConnection.setRequestProperty(e.getKey(), e.getValue());
					}

					urlConnection.setRequestProperty("charset", ENCODING_TYPE.toLowerCase());
					// The length counts UTF-8 bytes, not characters, and matches the fixed-length
					// streaming size; "é" counts as 2.
					urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
					urlConnection.setDoOutput(true);
					urlConnection.setFixedLengthStreamingMode(postDataBytes.length);
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

					wr.write(postDataBytes);
					wr.flush();
					wr.close();
				} else {
					urlConnection.setRequestMethod("GET");
				}
			} catch(Exception e) {
				// On any failure null is returned; getResponseCode on it then throws inside
				// doInBackground, which ends with an empty responseText.
				urlConnection = null;
			}

			return urlConnection;
		}
	}
}
