/*
 * Receives the parsed response or failure details of a form upload.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

public interface UploadResultCallback {
    public void onUploadSuccess(UploadResponse parsedResponse);
    public void onUploadFailure(boolean timeout, boolean authFailure, String failCode);
}
