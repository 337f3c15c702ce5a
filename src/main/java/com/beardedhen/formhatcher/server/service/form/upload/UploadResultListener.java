/*
 * Turns the result of the form-upload request into calls on an UploadResultCallback. On success it
 * passes on the parsed UploadResponse. On failure it sends the connection-error flag, the
 * authentication-error flag and the status code, as text, to onUploadFailure.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

/**
 * Listens for the success when uploading a form
 */
public class UploadResultListener implements RemoteResponseListener {

    private UploadResultCallback resultCallback;

    public UploadResultListener(UploadResultCallback resultCallback)  {
        this.resultCallback = resultCallback;
    }

    @Override
    public void responseSuccess(Object result) {
        // The result must be an UploadResponse or null, otherwise the cast throws
        // ClassCastException before the callback runs.
        onUploadSuccess((UploadResponse)result);
    }

    public void onUploadSuccess(UploadResponse response)  {
        resultCallback.onUploadSuccess(response);
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams params) {
        // The status code is turned into text with String.valueOf, so a code of 0 arrives as "0".
        resultCallback.onUploadFailure(params.isConnectionError(), params.isAuthenticationError(), String.valueOf(params.getStatusCode()));
    }
}
