/*
 * Runs one HTTP request described by a BaseRequest and reports the outcome to a listener. run
 * builds the Apache request from the host, path, query, method, headers and payload, executes it
 * on a client from HttpClientFactory, checks the status code and deserialises the body with the
 * Serialiser. Failures do not escape run; they set the error flags and make it return null.
 * callbackResponse must come after run, because it reads those flags to pick between the success
 * and failure callbacks. The response timeout is static, so it is shared by every task.
 */
package com.beardedhen.common.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A class that wraps the execution of a Remote Request. Typically used from within an
 * ASyncTask.
 */

@Deprecated
public class RemoteTask<T> {

	/**
	 * Used by every Log call here; the general failure in run and the cleanup failure are logged
	 * even when logMessages is false.
	 */
	private static final String LOG_TAG = "BeardedHen";

	/**
	 * Both values are in milliseconds (15 seconds); the socket one is replaced when
	 * setResponseTimeout has been called.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_SOCKET = 15000;

	/**
	 * The flags are only ever set to true, by run and checkStatusCode, and callbackResponse treats
	 * any of them as a failure.
	 */
	private boolean connectionError;
	private boolean authenticationError;
	private boolean error;
	/**
	 * Stays 0 when no status line was received, for example after a connection error, and that 0
	 * is what RemoteRequestFailureParams receives.
	 */
	private int statusCode;
	private BaseRequest request;
	/**
	 * Besides logging, this makes processResponse buffer the whole body in memory.
	 */
	private boolean logMessages = false;
	/**
	 * Each constructor sets only one of the two listeners; callbackResponse checks the deprecated
	 * one first.
	 */
	private RemoteResponseListener<T> remoteListener;
	@Deprecated
	private ResponseListener<T> listener;
	private Serialiser serialiser;
	private Context context;
	private String host;
	private boolean connectionPooling = true;
	/**
	 * Null means the 15000 ms default applies.
	 */
	private static Integer serverTimeoutMillis = null;

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	public RemoteTask(Context context, BaseRequest request,
	        RemoteResponseListener<T> remoteListener, Serialiser serialiser,
	        boolean logMessages, boolean connectionPooling) {

		this.request = request;
		this.context = context;
		this.remoteListener = remoteListener;
		this.serialiser = serialiser;
		this.logMessages = logMessages;
		this.connectionPooling = connectionPooling;

		// Read once here, so getHttpRequest uses this copy rather than asking the request again.
		host = request.getHostString();
	}

	/**
	 * Deprecated
	 */
	@Deprecated
	public RemoteTask(Context context, BaseRequest request,
	        ResponseListener<T> listener, Serialiser serialiser,
	        boolean logMessages, boolean connectionPooling) {

		this.request = request;
		this.context = context;
		this.listener = listener;
		this.serialiser = serialiser;
		this.logMessages = logMessages;
		this.connectionPooling = connectionPooling;

		host = request.getHostString();
	}

	/**
	 * The maximum time in milliseconds to wait for an initial server response
	 */
	public static void setResponseTimeout(int millis) {
		// Affects all tasks, since getConnectionParams reads the field on every run.
		serverTimeoutMillis = millis;
	}

	private static HttpParams getConnectionParams() {

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = TIMEOUT_CONNECTION;
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = TIMEOUT_SOCKET;

		HttpParams httpParameters = new BasicHttpParams();
		// With redirects off, a 302 reaches checkStatusCode, which accepts it as expected.
		HttpClientParams.setRedirecting(httpParameters, false);

		HttpConnectionParams.setConnectionTimeout(httpParameters,
		        timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// For example, after setResponseTimeout(30000) the socket timeout becomes 30000 while the
		// connection timeout stays 15000.
		if (serverTimeoutMillis != null) {
			HttpConnectionParams.setSoTimeout(httpParameters,
			        (int) serverTimeoutMillis);
		}

		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		return httpParameters;
	}

	/**
	 * Returns null on any failure. Network-level exceptions set connectionError, and anything
	 * else, including the RuntimeException from checkStatusCode, sets error.
	 */
	public T run() {

		T response = null;
		HttpResponse httpResponse = null;
		HttpUriRequest httpRequest = null;

		try {

			HttpClient httpclient = HttpClientFactory.getThreadSafeClient(
			        connectionPooling, getConnectionParams());

			httpRequest = getHttpRequest(request);

			List<Header> headers = request.getHeaders();
			if (headers != null) {

				Header[] headerArray = new Header[0];
				// setHeaders replaces any headers already on the request; toArray allocates a
				// correctly sized array from the empty one.
				httpRequest.setHeaders(headers.toArray(headerArray));
			}

			httpResponse = httpclient.execute(httpRequest);
			response = processResponse(httpResponse);

		} catch (HttpHostConnectException connectionException) {

			if (logMessages) {
				Log.e(LOG_TAG, "Host Connection Error ", connectionException);
			}

			connectionError = true;

		} catch (SocketTimeoutException socketException) {

			if (logMessages) {
				Log.e(LOG_TAG, "Socket Timeout Error ", socketException);
			}

			connectionError = true;
		} catch (ConnectTimeoutException e) {

			if (logMessages) {
				Log.e(LOG_TAG, "Connection Timeout Error ", e);
			}

			connectionError = true;

		} catch (UnknownHostException unknownHostException) {

			if (logMessages) {
				Log.e(LOG_TAG,
				        "Unknown Host Error - check INTERNET permissions in the manifest",
				        unknownHostException);
			}

			connectionError = true;

		} catch (IOException ioe) {

			if (logMessages) {
				Log.e(LOG_TAG, "Connection error during request", ioe);
			}

			// IOException is caught after its subclasses above, because Java rejects a superclass
			// catch placed before its subclasses.
			connectionError = true;
		} catch (Exception e) {
			// Rejected HTTP statuses end up here, so a 401 sets both authenticationError and
			// error.
			error = true;

			Log.e(LOG_TAG,
			        "Failed to process request "
			                + ((request != null) ? request.getClass()
			                        .toString() : "") + " - Exception Type: "
			                + e.getClass().getSimpleName(), e);
		} finally {

			// Aborting the request and consuming the entity release the connection; a failure here
			// is only logged, so run still returns the response.
			try {

				if (httpRequest != null) {
					httpRequest.abort();
				}

				if (httpResponse != null && httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to clean up connection");
			}
		}

		return response;
	}

	/**
	 * run does not call this; getActiveNetworkInfo returns null when there is no active network,
	 * which yields false.
	 */
	public boolean isOnline() {

		ConnectivityManager conMgr = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * 200, 201 and 302 pass. A 401 sets authenticationError and then falls through to the default
	 * branch. Any other code passes only if the request lists it in
	 * getHttpErrorStatusesWithResponse; otherwise a RuntimeException is thrown. For example, a 404
	 * with the list [404] is parsed normally, and a listed 401 is parsed too, but callbackResponse
	 * still reports failure.
	 */
	private void checkStatusCode(HttpResponse httpResponse) {

		if (httpResponse != null && httpResponse.getStatusLine() != null) {

			// Stored before the switch, so the failure callback gets the code even when an
			// exception follows.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			switch (statusCode) {

			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_MOVED_TEMPORARILY:

				// Status code returned as expected
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				authenticationError = true;
				//$FALL-THROUGH$
			default:

				// Check if the unexpected status code should be returned as a
				// response
				List<Integer> statuses = request
				        .getHttpErrorStatusesWithResponse();
				boolean throwException = true;

				if (statuses != null
				        && statuses.contains(Integer.valueOf(statusCode))) {
					throwException = false;
				}

				if (throwException) {
					throw new RuntimeException("HTTP error status returned: "
					        + statusCode);
				}
			}

		}
	}

	/**
	 * The status is checked before the body is read, so a rejected response never reaches the
	 * serialiser.
	 */
	private T processResponse(HttpResponse httpResponse) throws Exception {

		InputStream inputStream = null;
		T response = null;

		// Check status code of the response
		checkStatusCode(httpResponse);

		try {
			inputStream = httpResponse.getEntity().getContent();

			// Lines are joined without separators, so the logged and parsed text loses its line
			// breaks, and getBytes uses the platform default charset.
			if (logMessages) { // Debug option - reads the whole payload to log it

				StringBuffer buffer = new StringBuffer();
				InputStreamReader inputStreamReader = new InputStreamReader(
				        inputStream);

				BufferedReader bufferedReader = new BufferedReader(
				        inputStreamReader);

				String info = bufferedReader.readLine();
				while (info != null) {
					buffer.append(info);
					info = bufferedReader.readLine();
				}

				Log.i(LOG_TAG, "Response payload: " + buffer);
				// The original stream has been read to its end, so the serialiser gets an
				// in-memory copy instead.
				inputStream = new ByteArrayInputStream(buffer.toString()
				        .getBytes());
			}

			// With no response class the body is not parsed, and run returns null even on success.
			if (request.getResponseClass() != null) {
				response = (T) serialiser.read(inputStream,
				        request.getResponseClass());
			}

		} finally {

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return response;
	}

	/**
	 * Returns null when the request or its method is null. The URL is "<host><path>?<query>",
	 * built as an encoded path so that the host text, scheme included, is kept verbatim, with the
	 * path and query each left out when null.
	 */
	private HttpUriRequest getHttpRequest(BaseRequest request) throws Exception {
		HttpUriRequest httpRequest = null;

		if (request != null && request.getMethod() != null) {

			Uri.Builder builder = new Uri.Builder();

			// Set host - ensure not null and has http: or https: scheme prefix
			if (host != null) {

				if (host.startsWith(HTTP_PREFIX)
				        || host.startsWith(HTTPS_PREFIX)) {

					// Host should be correctly formatted

				} else {
					// A host without a scheme is only logged; the URL is still built from it.
					Log.e(LOG_TAG, "Host name must start with http: or https:");
				}

			} else {
				throw new IllegalArgumentException(
				        "Host name not set in request");
			}

			// Create Url
			String path = request.getPath();

			if (path != null) {
				// Joined by plain concatenation, so any slash between host and path must come from
				// one of them.
				builder.encodedPath(host + path);
			} else {
				builder.encodedPath(host);
			}

			// Optional query string
			String queryString = request.getQuery();

			if (queryString != null) {
				builder.encodedQuery(queryString);
			}

			// Configure request based on the HTTP method required
			switch (request.getMethod()) {

			case GET:
				httpRequest = new HttpGet(builder.build().toString());

				break;

			case PUT:
				httpRequest = new HttpPut(builder.build().toString());
				// PUT and POST are the only methods that carry a body.
				setPayload((HttpEntityEnclosingRequestBase) httpRequest,
				        request);

				break;

			case POST:
				httpRequest = new HttpPost(builder.build().toString());

				setPayload((HttpEntityEnclosingRequestBase) httpRequest,
				        request);

				break;

			case DELETE:
				httpRequest = new HttpDelete(builder.build().toString());

				break;
			default:
				break;
			}
		}

		if (logMessages) {
			Log.i(LOG_TAG,
			        "Request (" + httpRequest.getMethod() + ") URL: "
			                + httpRequest.getURI());
		}

		return httpRequest;
	}

	/**
	 * For a form request, each parameter becomes a url-encoded name/value pair; with null
	 * parameters an empty form is sent. Any other request has its payload serialised and sent as a
	 * UTF-8 string, and a null payload sends no body.
	 */
	private void setPayload(HttpEntityEnclosingRequestBase httpRequest,
	        BaseRequest request) throws Exception {
		String payload;

		if (request instanceof BaseFormEncodedRequest) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			if (((BaseFormEncodedRequest) request).getParameters() != null) {

				Iterator<Entry<String, String>> i = ((BaseFormEncodedRequest) request)
				        .getParameters().entrySet().iterator();

				while (i.hasNext()) {
					Entry<String, String> nextParam = i.next();
					nameValuePairs.add(new BasicNameValuePair(nextParam.getKey(),
					        nextParam.getValue()));
				}
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} else {

			Object object = request.getPayload();

			if (object != null) {

				payload = serialiser.write(object);
				httpRequest.setEntity(new StringEntity(payload, "UTF-8"));

				if (logMessages) {
					Log.i(LOG_TAG, "Request Payload: " + payload);
				}
			}
		}
	}

	/**
	 * True after any network-level failure in run, such as a timeout, refused connection or
	 * unknown host.
	 */
	public boolean isConnectionError() {
		return connectionError;
	}

	/**
	 * The deprecated listener's failure call gets a null message, while the newer listener gets
	 * the two flags plus statusCode. An exception thrown by either listener is logged and not
	 * rethrown.
	 */
	public void callbackResponse(T response) {

		if (listener != null) {
			if (error || connectionError || authenticationError) {
				try {
					listener.responseFailure(connectionError,
					        authenticationError, null);
				} catch (Exception e) {
					Log.i(LOG_TAG, "Exception thrown from within responseFailure: ", e);
				}
			} else {
				try {
					listener.responseSuccess(response);

				} catch (Exception e) {
					Log.i(LOG_TAG, "Exception thrown from within responseSuccess: ", e);
				}
			}
		} else if (remoteListener != null) {
			if (error || connectionError || authenticationError) {
				try {
					remoteListener
					        .responseFailure(new RemoteRequestFailureParams(
					                authenticationError, connectionError,
					                statusCode));
				} catch (Exception e) {
					Log.i(LOG_TAG, "Exception thrown from within responseFailure: ", e);
				}

			} else {
				try {
					remoteListener.responseSuccess(response);
				} catch (Exception e) {
					Log.i(LOG_TAG, "Exception thrown from within responseSuccess: ", e);
				}
			}
		}
	}
}
