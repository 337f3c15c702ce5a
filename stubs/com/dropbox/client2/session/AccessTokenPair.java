// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.session.AccessTokenPair, an OAuth1 access token and its secret.
package com.dropbox.client2.session;

public final class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
