package com.beardedhen.common.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Checks on intents before they are started.
 */
public class IntentUtils {

    /**
     * Returns true when some installed activity can handle the intent, so starting it will not
     * throw.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which are the ones an
        // implicit startActivity can reach.
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean canResolve(Context context, Intent intent) {
        // Same as isIntentAvailable.
        return isIntentAvailable(context, intent);
    }
}
