/*
 * Builds Dropbox Android auth sessions from the app key and secret held in resources, and keeps
 * the user's access token across runs through AppPreferences. createSession creates the session
 * and immediately restores any stored token. saveSession stores an OAuth2 token under a marker
 * key. The key and the assembled secret are cached in static fields after the first read.
 */
package com.beardedhen.formhatcher.lite.dropbox;

import android.content.Context;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.formsonmobile.lite.custom.R;

public class DropboxSessions {
    private static String apiKeyCache;
    private static String apiSecretCache;
    /**
     * Stored in the key-token slot to show that the secret slot holds an OAuth2 access token, not
     * the second half of a key/secret token pair.
     */
    private static final String OAUTH2_MARKER = "oauth2:";

    private static String getApiKey(Context context) {
        if (apiKeyCache == null) {
            apiKeyCache = context.getResources().getString(R.string.dropbox_api_key);
        }
        return apiKeyCache;
    }

    /**
     * The secret is kept in resources as an array of pieces, joined in order with no separator.
     */
    private static String getApiSecrets(Context context) {
        if (apiSecretCache == null) {
            StringBuilder builder = new StringBuilder();
            String[] sections = context.getResources().getStringArray(R.array.dropbox_api_secrets);
            for (String section : sections){
                builder.append(section);
            }
            apiSecretCache = (builder.toString());
        }
        return apiSecretCache;
    }

    public static void restoreSession(Context context, AndroidAuthSession session) {
        String key = AppPreferences.getDropboxKeyToken(context);
        String secret = AppPreferences.getDropboxSecretToken(context);
        // Nothing is restored unless both values are present and non-empty, which leaves the
        // session unlinked.
        if (key != null && secret != null && key.length() != 0 && secret.length() != 0) {
            if (OAUTH2_MARKER.equals(key)) {
                session.setOAuth2AccessToken(secret);
            } else {
                session.setAccessTokenPair(new AccessTokenPair(key, secret));
            }
        }
    }

    /**
     * Only OAuth2 sessions are saved; without an OAuth2 token the stored values are left as they
     * were.
     */
    public static void saveSession(Context context, AndroidAuthSession session) {
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            AppPreferences.setDropboxKeyToken(context, OAUTH2_MARKER);
            AppPreferences.setDropboxSecretToken(context, oauth2AccessToken);
        }
    }

    public static AndroidAuthSession createSession(Context context) {
        AppKeyPair appKeys = new AppKeyPair(getApiKey(context), getApiSecrets(context));
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        restoreSession(context, session);
        return session;
    }
}
