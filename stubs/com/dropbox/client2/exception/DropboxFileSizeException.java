// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.exception.DropboxFileSizeException.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
}
