// Stand-in for Flurry Analytics' FlurryAgent (served only as an Android archive, and the service
// is shut down). It sends nothing over the network: while a session is open, events and errors
// are written to the device log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean useHttps;
    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void setUseHttps(boolean https) {
        useHttps = https;
    }

    /**
     * Sessions nest: each start needs its own end.
     */
    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
        Log.i(TAG, "Session started for " + apiKey + (useHttps ? " (https)" : ""));
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
            Log.i(TAG, "Session ended for " + apiKey);
        }
    }

    public static synchronized void onError(String errorId, String message, Throwable throwable) {
        if (openSessions > 0) {
            Log.e(TAG, errorId + ": " + message, throwable);
        }
    }

    public static synchronized void logEvent(String eventId) {
        if (openSessions > 0) {
            Log.i(TAG, eventId);
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        if (openSessions > 0) {
            Log.i(TAG, eventId + " " + parameters);
        }
    }
}
