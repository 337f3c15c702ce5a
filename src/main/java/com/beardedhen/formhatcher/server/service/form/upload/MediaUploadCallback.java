/*
 * Receives the outcome of uploading one media file.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

public interface MediaUploadCallback {
    public void onUploadFailure(boolean timeout, boolean authFailure, String failCode);
    public void onMediaUploadSuccess();
}
