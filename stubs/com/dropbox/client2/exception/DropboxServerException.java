// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.exception.DropboxServerException, an error answer from the server.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /**
     * The HTTP status code.
     */
    public int error;
    /**
     * Stays null here; the SDK fills it from the server's answer.
     */
    public Error body;

    public static class Error {
        public String error;
        public String userError;
    }
}
