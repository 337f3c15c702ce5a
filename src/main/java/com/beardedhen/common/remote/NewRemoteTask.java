/*
 * Runs one HTTP request on whichever thread calls run(), then reports the outcome to a listener in
 * a separate step. run() builds an HttpURLConnection from the request's host, path, query, headers
 * and method, writes the body, checks the status code and turns the response into T through the
 * serialiser or a file download. Failures are caught in run() and recorded in error flags,
 * together with the status code and headers. callbackResponse(), given run()'s result, reads those
 * flags to choose success or failure. An optional TaskStatus is polled between steps so that a
 * cancelled task stops and stays silent.
 */
package com.beardedhen.common.remote;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.remote.request.BaseFileDownloadRequest;
import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;

/**
 * The failure flags are set but never cleared, so running the same instance twice would carry an
 * earlier failure into the later callback.
 */
public class NewRemoteTask<T> {

    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    /**
     * Applied as the connect timeout; TIMEOUT_READ only seeds the shared default response timeout
     * below.
     */
    private static final int TIMEOUT_CONNECTION = 1000 * 15; // 15 seconds
    private static final int TIMEOUT_READ = 1000 * 15; // 15 seconds

    private BaseRequest request;
    private RemoteResponseListener<T> remoteListener;
    private String host;

    /**
     * Each constructor sets only one of listener and remoteListener, and callbackResponse checks
     * this one first.
     */
    @Deprecated
    private ResponseListener<T> listener;

    /**
     * Set for any exception other than a timeout or unknown host, which includes cancellation, a
     * rejected status code, a bad URL and serialiser failures.
     */
    private boolean error;
    private boolean connectionError;
    /**
     * Set for a 401 even when the request lists 401 as an error status with a response, so such a
     * response still ends in responseFailure.
     */
    private boolean authenticationError;
    private boolean logMessages = false;

    /**
     * Captured in processResponse before the status check, so they reach the failure params even
     * when the status is rejected; statusCode stays 0 if the request fails before any response.
     */
    private Map<String, List<String>> responseHeaders;
    private int statusCode;

    private Serialiser serialiser;

    private TaskStatus taskStatus;

    /**
     * Static, so it is shared by every task: setResponseTimeout changes the read timeout of any
     * task that reaches its read step afterwards.
     */
    private static int serverTimeoutMillis = TIMEOUT_READ;

    @Deprecated
    public NewRemoteTask(Context context, BaseRequest remoteRequest, ResponseListener<T> listener,
                         Serialiser serialiser, boolean loggingEnabled, boolean allowConnectionPooling) {

        this.request = remoteRequest;
        this.listener = listener;
        this.serialiser = serialiser;
        this.logMessages = loggingEnabled;

        // Read once here; a null host makes getUrl throw inside run(), which ends as error = true.
        host = request.getHostString();

    }

    public NewRemoteTask(Context context, BaseRequest remoteRequest, RemoteResponseListener<T> listener,
                         Serialiser serialiser, boolean loggingEnabled, boolean allowConnectionPooling) {

        this.request = remoteRequest;
        this.remoteListener = listener;
        this.serialiser = serialiser;
        this.logMessages = loggingEnabled;

        host = request.getHostString();
    }

    /**
     * Optional; with no TaskStatus the task is never treated as cancelled.
     */
    public void setTaskStatusListener(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public static void setResponseTimeout(int millis) {
        serverTimeoutMillis = millis;
    }

    /**
     * Returns null on every failure, but null is also the success result when the request has no
     * response class, so only the flags, used by callbackResponse and isConnectionError, tell the
     * two apart.
     */
    public T run() {

        HttpURLConnection connection = null;
        try {
            connection = setupConnection();

            // Cancellation surfaces as a RuntimeException caught below as a general error;
            // callbackResponse still stays silent because isTaskCancelled remains true.
            checkTaskCancelled();

            sendPayload(connection);

            // at this point we are waiting on a response, so reset the timeout for the read timeout
            connection.setReadTimeout(serverTimeoutMillis);

            checkTaskCancelled();

            return processResponse(connection);
        } catch (SocketTimeoutException e) {
            if (logMessages) {
                Log.e("BeardedHen", "Socket Timeout Error ", e);
            }
            connectionError = true;
            return null;
        } catch (UnknownHostException e) {
            if (logMessages) {
                Log.e("BeardedHen", "Unknown Host Error - check INTERNET permissions in the manifest", e);
            }
            connectionError = true;
            return null;
        } catch (Exception e) {

            // Unlike the two cases above, this is logged even when logging is off.
            String message = "Failed to process request ";
            message += request != null ? request.getClass().toString() : "";
            message += " - Exception Type: " + e.getClass().getSimpleName();
            error = true;

            Log.e("BeardedHen", message, e);

            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void checkTaskCancelled() {
        if (isTaskCancelled()) {
            throw new RuntimeException("Task cancelled");
        }
    }

    private boolean isTaskCancelled() {
        return taskStatus != null && taskStatus.isCancelled();
    }

    /**
     * Only configures the connection; the network connection is made later, by the first write in
     * sendPayload or by reading the response.
     */
    private HttpURLConnection setupConnection() throws Exception {

        HttpURLConnection connection;

        URL url = new URL(getUrl());

        String protocol = url.getProtocol().toLowerCase();

        if (protocol.startsWith("https")) {

            // certificates and host names are checked by the platform defaults
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        List<Header> headers = request.getHeaders();
        if (headers != null) {
            for (Header header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }

        // Set after the request's own headers, so it replaces any Content-Type those supplied.
        if (request instanceof BaseFormEncodedRequest) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }


        // no read timeout while the connection is established
        connection.setReadTimeout(0);

        // connect timeout
        connection.setConnectTimeout(TIMEOUT_CONNECTION);

        BaseRequest.HttpMethod method = request.getMethod();
        connection.setRequestMethod(method.toString());
        connection.setUseCaches(false);

        if (request.getResponseClass() != null) {
            connection.setDoInput(true);
        }

        // Only POST and PUT enable a request body on the connection.
        if (method == BaseRequest.HttpMethod.POST || method == BaseRequest.HttpMethod.PUT) {
            connection.setDoOutput(true);
        }

        return connection;
    }

    public String getUrl() {

        Uri.Builder uriBuilder = new Uri.Builder();

        if (host == null) {
            throw new IllegalArgumentException("Host name not set in request");
        }

        // Only logged: without a scheme, new URL in setupConnection throws, and run() records that
        // as error.
        if (!host.startsWith(HTTP_PREFIX) && !host.startsWith(HTTPS_PREFIX)) {
            Log.e("BeardedHen", "Host name must start with http: or https:");
        }

        String path = request.getPath();
        if (path != null) {
            uriBuilder.encodedPath(host + path);
        } else {
            uriBuilder.encodedPath(host);
        }

        String query = request.getQuery();
        if (query != null) {
            uriBuilder.encodedQuery(query);
        }

        if (logMessages) {
            Uri uri = uriBuilder.build();
            Log.i("BeardedHen", "Request (" + request.getMethod().name() + ") URL: " + uri.toString());
        }

        return uriBuilder.build().toString();
    }

    /**
     * Form and multipart requests write their own body; other requests with a serialiser and a
     * non-null payload send the serialised text, and with no payload nothing is written.
     */
    private void sendPayload(HttpURLConnection connection) throws Exception {

        if (request instanceof BaseFormEncodedRequest || request instanceof BaseMultipartRequest) {

            request.setBody(connection);

        } else if (serialiser != null) {

            Object payload = request.getPayload();

            if (payload != null) {
                // TODO this might be huge
                String body = serialiser.write(payload);
                if (logMessages) {
                    Log.i("BeardedHen", "Request Body: " + body);
                }
                // getBytes() encodes with the platform's default charset.
                request.setBody(connection, body.getBytes());
            }

        } else {
            request.setBody(connection);
        }
    }

    /**
     * Dispatches on the request type: file downloads yield the destination file as T, and other
     * requests are deserialised only when both a response class and a serialiser exist, otherwise
     * the result is null.
     */
    private T processResponse(HttpURLConnection connection) throws Exception {

        T response = null;
        InputStream responseStream = null;

        // Read before checkStatusCode, which may throw, so failures still carry the headers.
        responseHeaders = connection.getHeaderFields();

        checkStatusCode(connection);

        try {
            if (request instanceof BaseFileDownloadRequest) {

                BaseFileDownloadRequest fileDownloadRequest = (BaseFileDownloadRequest) this.request;

                fileDownloadRequest.handleResponse(connection.getInputStream());

                response = (T) fileDownloadRequest.getDestinationFile();

            } else if (request.getResponseClass() != null && serialiser != null) {

                // Statuses of 400 or more get this far only when the request accepts them, and
                // their body is then in the error stream.
                responseStream = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();

                if (logMessages) {
                    // The whole body is buffered in memory, and readLine drops line breaks, so the
                    // serialiser gets the lines joined without newlines.
                    StringBuffer stringBuffer = new StringBuffer();
                    InputStreamReader in = new InputStreamReader(responseStream);
                    BufferedReader br = new BufferedReader(in);

                    String line = br.readLine();
                    while (line != null) {
                        stringBuffer.append(line);
                        line = br.readLine();
                    }
                    Log.i("BeardedHen", "Response payload: " + stringBuffer);
                    responseStream = new ByteArrayInputStream(stringBuffer.toString().getBytes());
                }

                response = (T) serialiser.read(responseStream, request.getResponseClass());
            }

        } finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }

        return response;
    }

    /**
     * 200, 201 and 302 pass; any other code throws unless the request lists it. For example, a
     * listed 404 passes and its error body is parsed, while an unlisted 500 throws and run() sets
     * error.
     */
    private void checkStatusCode(HttpURLConnection connection) throws IOException {

        statusCode = connection.getResponseCode();

        Log.i("BeardedHen", "Remote Task returned status code: " + statusCode);

        boolean httpError = false;

        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED
                && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {

            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                authenticationError = true;
            }

            List<Integer> errorCodes = request.getHttpErrorStatusesWithResponse();

            if (errorCodes == null || !errorCodes.contains(statusCode)) {
                httpError = true;
            }
        }

        if (httpError) {
            throw new RuntimeException("HTTP error status returned: " + statusCode);
        }
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    /**
     * Must be given run()'s return value after run() finishes; a cancelled task gets no callback,
     * and exceptions thrown by the listener are logged and swallowed.
     */
    public void callbackResponse(T response) {

        if (isTaskCancelled()) {
            return;
        }

        // The deprecated listener gets only the two flags and null, with no status code or
        // headers.
        if (listener != null) {
            if (error || connectionError || authenticationError) {
                try {
                    listener.responseFailure(connectionError, authenticationError, null);
                } catch (Exception e) {
                    Log.i("BeardedHen", "Exception thrown from within responseFailure: ", e);
                }
            } else {
                try {
                    listener.responseSuccess(response);
                } catch (Exception e) {
                    Log.i("BeardedHen", "Exception thrown from within responseSuccess: ", e);
                }
            }
        } else if (remoteListener != null) {
            if (error || connectionError || authenticationError) {
                try {
                    // statusCode is 0 here when the failure came before any response.
                    RemoteRequestFailureParams failureParams = new RemoteRequestFailureParams(authenticationError, connectionError, statusCode);
                    failureParams.setResponseHeaders(responseHeaders);

                    remoteListener.responseFailure(failureParams);
                } catch (Exception e) {
                    Log.i("BeardedHen", "Exception thrown from within responseFailure: ", e);
                }
            } else {
                try {
                    remoteListener.responseSuccess(response);
                } catch (Exception e) {
                    Log.i("BeardedHen", "Exception thrown from within responseSuccess: ", e);
                }
            }
        }
    }

    /**
     * Polled before sending, before reading the response, and again before any callback.
     */
    public interface TaskStatus {
        public boolean isCancelled();
    }

    // accepts every host name without checking it
    public class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public class NullX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

}
