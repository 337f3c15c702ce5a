package com.beardedhen.common.remote.request;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.Header;

/**
 * Base Request class.
 *
 * Each request must consist of a {@link HttpMethod} used for the request,
 * a HOST {@link BaseRequest#host} e.g. www.google.com and a Path (eg /imghp)
 *
 * Each request must have a {@link BaseRequest#getResponseClass()} which
 * defines the expected response type. A request and response class are
 * usually tightly coupled.
 *
 * A request can have URL parameters, appended to the path for GET requests
 * or specified in the Body for POST and PUT requests.
 *
 * Headers and payloads are only used by POST and PUT requests.
 *
 * Error statuses with return codes can be specified for a request. For
 * example, a 503 error which returns a user-friendly response, can be
 * registered to have a given response class.
 */
public abstract class BaseRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /** The host URI */
    private String host;

    /**
     * HOST containing at least the scheme and authority (hostname)
     *
     * @param host the HOST URI
     */
    public BaseRequest(String host) {
        this.host = host;
    }

    /**
     * HTTP Method for the request.
     */
    public abstract HttpMethod getMethod();

    /**
     * The HOST URI, including scheme
     *
     * @return the HOST URL
     */
    public String getHostString() {
        return host;
    }

    /**
     * The Path + Query for the request URI.
     */
    public abstract String getPath();

    /**
     * The Class of the expected HTTP response object
     * @return a Class object or null if response is not to be processed
     * this way.
     */
    public abstract Class<?> getResponseClass();

    /**
     * The query for the request; null by default.
     */
    public String getQuery() {
        return null;
    }

    /**
     * For POST and PUT, this is the outgoing request payload
     * @return an immutable object representing the payload.
     */
    public Object getPayload() {
        return null;
    }

    /**
     * A list of error statuses which return a response body message
     * which can be unmarshalled to a given class.
     *
     * E.g. 503 HTTP Return code indicating a server-side error can send
     * a specific error string which can be unmarshalled to an ErrorBean.
     *
     * This allows errors to be specifically handled or displayed at the
     * correct point in the UI.
     *
     * @return a list of HTTP Return Codes.
     */
    public List<Integer> getHttpErrorStatusesWithResponse() {
        return null;
    }

    /**
     * The headers required for the request (usually null).
     * May be overridden if needed.
     *
     * Each header should be added to the return List.
     *
     * @return a list of HTTP headers
     */
    public List<Header> getHeaders() {
        return null;
    }

    /**
     * Convenience method for constructing GET request paths easily.
     *
     * Append query parameters to a GET request e.g. /index.php?id=1,
     * the 'urn' object to continually call this method to append
     * each name-value pair to the request URN. Null values are skipped.
     *
     * Behind the scenes, any text used as parameter values is URL
     * encoded using the recommended UTF-8 character encoding, for
     * example, the characters !*'();:@&=+$,/?#[] are replaced with
     * encoded sequences: %21, %2A, %27, %28, %29, %3B, %3A, %40,
     * %26, %3D, %2B, %24, %2C, %2F, %3F, %23, %5B and %5D.
     *
     * @param urn a StringBuilder containing the formed GET Path
     * @param paramName the name field of a HTTP query param
     * @param paramValue the value field of a HTTP query param
     */
    protected void addQueryParameter(StringBuilder urn, String paramName, String paramValue) {
        // Null values are skipped entirely, so no "name=" is written for them.
        if(paramValue != null) {

            // Adds "&" only once the builder is not empty; e.g. ("id","1") then ("q","a b") gives
            // "id=1&q=a%20b".
            if (urn.length() > 0) {
                urn.append("&");
            }

            // The name is appended without encoding.
            urn.append(paramName + "=" + Uri.encode(paramValue));

        }
    }

    /**
     * Sets the body for POST/PUT requests.
     *
     * By default nothing is written.
     *
     * May be overridden.
     */
    public void setBody(HttpURLConnection conn) throws Exception {

    }

    /**
     * Writes the given bytes as a fixed-length request body; null or empty bodies are not written.
     */
    public void setBody(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream os = null;
        try {

            // A null or empty body leaves the connection alone, with no output stream opened and
            // no length set.
            if (body != null && body.length > 0) {

                // Fixed-length streaming sends the body without buffering it, so exactly
                // body.length bytes must follow.
                conn.setFixedLengthStreamingMode(body.length);

                os = new BufferedOutputStream(conn.getOutputStream());

                os.write(body);

            }

        } finally {
            // Flush before close so the buffered bytes reach the connection; this runs even when
            // the write fails.
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }


}
