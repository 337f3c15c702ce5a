// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.session.Session, the session a DropboxAPI works with.
package com.dropbox.client2.session;

public interface Session {

    /**
     * True once the session holds an access token.
     */
    boolean isLinked();
}
