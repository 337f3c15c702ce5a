package com.beardedhen.common.remote;

import java.util.List;
import java.util.Map;

/**
 * What a failed request reports to its RemoteResponseListener: the failure kind, the HTTP status
 * and, when the server answered, its response headers.
 */
public class RemoteRequestFailureParams {

    private boolean authenticationError;
    private boolean connectionError;
    private int statusCode;
    /**
     * Null unless setResponseHeaders was called, e.g. when no response arrived.
     */
    private Map<String, List<String>> responseHeaders;

    /**
     * Headers are not part of the constructor. They are set afterwards, only when the server
     * answered.
     */
    public RemoteRequestFailureParams(boolean authenticationError, boolean connectionError, int statusCode) {
        this.authenticationError = authenticationError;
        this.connectionError = connectionError;
        this.statusCode = statusCode;
    }

    public boolean isAuthenticationError() {
        return authenticationError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
