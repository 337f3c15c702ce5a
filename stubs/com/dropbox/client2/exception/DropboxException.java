// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.exception.DropboxException, the base of its errors.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException() {
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
