/*
 * Turns the result of the upload-confirmation request into calls on an UploadConfirmCallback. A
 * success becomes onUploadConfirmed, and the response object is ignored. A failure passes the
 * connection-error flag, the authentication-error flag and the HTTP status code, as text, to
 * onConfirmFailure.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

/**
 * Listens for the success when confirming a form upload
 */
public class ConfirmUploadListener implements RemoteResponseListener {

    private UploadConfirmCallback confirmation;

    public ConfirmUploadListener(UploadConfirmCallback confirmation)  {
        this.confirmation = confirmation;
    }

    @Override
    public void responseSuccess(Object result) {
        // The cast throws ClassCastException unless the parsed result is null or an
        // UploadResponse.
        onUploadSuccess((UploadResponse)result);
    }

    public void onUploadSuccess(UploadResponse response)  {
        confirmation.onUploadConfirmed();
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams params) {
        // The status code is an int converted with String.valueOf, so the callback always gets
        // digits.
        confirmation.onConfirmFailure(params.isConnectionError(), params.isAuthenticationError(), String.valueOf(params.getStatusCode()));
    }
}
