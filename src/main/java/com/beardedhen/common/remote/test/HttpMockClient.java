/*
 * Stands in for an Apache HttpClient in tests by answering requests from Android asset files
 * instead of the network. A test supplies a map from request URI path to asset name with
 * setListMapping, and may set a status code with setStatusCode. The single-argument execute looks
 * up the request path, reads the whole asset as text, and returns it as the body of an HTTP/1.1
 * response carrying that status. With no map, or no entry for the path, it logs the miss and
 * returns null; every other execute overload and accessor returns null without looking at its
 * arguments.
 */
package com.beardedhen.common.remote.test;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Test mock for {@link org.apache.http.client.HttpClient}.
 * <p/>
 * Responses are read from asset files, mapped by the relative path of the request.
 *
 */
public class HttpMockClient implements HttpClient {

    /**
     * Defaults to 200 OK. It is read when a caller asks a response for its status, not when the
     * response is built, so a later setStatusCode also changes responses already returned.
     */
    private int statusCode = HttpStatus.SC_OK;

    /**
     * Mapping based on relative path.
     */
    private Map<String, String> responseMap;

    /**
     * Used only to reach the asset manager that the mapped response files are opened from.
     */
    private Context context;

    public HttpMockClient(Context context) {
        this.context = context;
    }

    /**
     * Allow a test to set a mapping between a relative path that a request
     * will use and an asset from which a response shall be provided.
     *
     * @param responseMap the mapping
     */
    public void setListMapping(Map<String, String> responseMap) {
        // The map is stored by reference, so entries the test adds to or removes from the same map
        // later are seen by the following execute calls.
        this.responseMap = responseMap;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }


    @Override
    public HttpResponse execute(HttpUriRequest request)
            throws IOException, ClientProtocolException {

        HttpResponse response = null;
        URI requestUri = request.getURI();

        if (responseMap != null) {

            String resPath = responseMap.get(requestUri.getPath());
            // isEmpty covers both a path with no entry (null) and an entry mapped to an empty
            // name.
            if (!TextUtils.isEmpty(resPath)) {

                // A mapped name with no matching asset makes open throw IOException, which leaves
                // execute uncaught instead of returning null.
                InputStream inputStream = context.getAssets().open(resPath);

                StringBuffer buffer = new StringBuffer();
                InputStreamReader isReader = new InputStreamReader(inputStream);
                BufferedReader buffReader = new BufferedReader(isReader);

                // readLine drops line terminators and lines are appended with nothing between
                // them, so an asset of "{", "\"a\":1", "}" on three lines becomes the body
                // {"a":1}.
                String line = buffReader.readLine();
                while (line != null) {
                    buffer.append(line);
                    line = buffReader.readLine();
                }

                StatusLine status = new StatusLine() {
                    @Override
                    public ProtocolVersion getProtocolVersion() {
                        return HttpVersion.HTTP_1_1;
                    }

                    @Override
                    public int getStatusCode() {
                        // Reads the outer field on each call rather than a copy taken when the
                        // response was built.
                        return statusCode;
                    }

                    @Override
                    public String getReasonPhrase() {
                        return "";
                    }
                };

                response = new BasicHttpResponse(status);
                response.setEntity(new StringEntity(buffer.toString()));

            } else {
                Log.d("BeardedHen", "no file found for " + requestUri.getPath());
            }
        } else {
            Log.d("BeardedHen", "no response map provided to HttpMockClient");
        }

        // Null here means the request had no map or no mapping.
        return response;
    }


    // ==================================
    // Unsupported methods below
    // ==================================

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        // This overload and those below ignore their arguments and return null, so only
        // execute(HttpUriRequest) yields mocked responses.
        return null;
    }

    @Override
    public HttpResponse execute(HttpHost host, HttpRequest httprequest)
            throws IOException, ClientProtocolException {
        return null;
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response)
            throws IOException, ClientProtocolException {
        return null;
    }

    @Override
    public HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return null;
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response,
                         HttpContext context) throws IOException, ClientProtocolException {
        return null;
    }

    @Override
    public <T> T execute(HttpHost paramHttpHost, HttpRequest paramHttpRequest,
                         ResponseHandler<? extends T> paramResponseHandler) throws IOException,
            ClientProtocolException {
        return null;
    }

    @Override
    public <T> T execute(HttpHost paramHttpHost, HttpRequest paramHttpRequest,
                         ResponseHandler<? extends T> paramResponseHandler, HttpContext paramHttpContext)
            throws IOException, ClientProtocolException {
        return null;
    }


    /**
     * There is no connection manager or parameter set; callers get null.
     */
    @Override
    public ClientConnectionManager getConnectionManager() {
        return null;
    }

    @Override
    public HttpParams getParams() {
        return null;
    }

}
