// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.android.AndroidAuthSession. The session is linked once it holds a token;
// the OAuth2 sign-in succeeds locally, with a token made on the device in place of the one the
// Dropbox sign-in screen would return.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;
    /**
     * The token of a sign-in that has been started and not yet finished.
     */
    private String pendingAccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        oauth2AccessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    public void startOAuth2Authentication(Context context) {
        // No sign-in screen opens here; the SDK starts Dropbox's authorization activity.
        pendingAccessToken = appKeyPair.key + "-" + UUID.randomUUID();
    }

    public boolean authenticationSuccessful() {
        return pendingAccessToken != null;
    }

    /**
     * Takes the token of the finished sign-in; throws when no sign-in was started.
     */
    public void finishAuthentication() {
        if (pendingAccessToken == null) {
            throw new IllegalStateException("No authentication in progress");
        }
        setOAuth2AccessToken(pendingAccessToken);
        pendingAccessToken = null;
    }
}
