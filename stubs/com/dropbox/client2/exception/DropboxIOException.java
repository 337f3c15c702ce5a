// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.exception.DropboxIOException, an I/O failure during a transfer.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
