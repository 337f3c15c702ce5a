/*
 * Turns the outcome of a single media-file request into calls on a MediaUploadCallback. A success
 * calls onMediaUploadSuccess. A failure passes the connection-error flag, the authentication-error
 * flag and the status code, as text, to onUploadFailure.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;

/**
 * Listens for the success/failure event when uploading a media file to the server.
 */
public class MediaUploadListener implements RemoteResponseListener {

    private MediaUploadCallback mediaCallback;

    public MediaUploadListener(MediaUploadCallback mediaCallback)  {
        this.mediaCallback = mediaCallback;
    }

    @Override
    public void responseSuccess(Object result) {
        // Casting to Void succeeds only for a null result, so the request must produce no parsed
        // body.
        onMediaUploadSuccess((Void)result);
    }

    public void onMediaUploadSuccess(Void result)  {
        mediaCallback.onMediaUploadSuccess();
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams params) {
        // The connection-error flag arrives in the callback's parameter named timeout.
        mediaCallback.onUploadFailure(params.isConnectionError(), params.isAuthenticationError(), String.valueOf(params.getStatusCode()));
    }
}
