// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.exception.DropboxPartialFileException.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
}
