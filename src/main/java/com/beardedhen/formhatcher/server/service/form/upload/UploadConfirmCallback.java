/*
 * Receives the outcome of the upload-confirmation request.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

public interface UploadConfirmCallback {
    public void onUploadConfirmed();
    public void onConfirmFailure(boolean timeout, boolean authFailure, String failCode);
}
