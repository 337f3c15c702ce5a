package com.beardedhen.common.text;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlLauncher {

    private static final String HTTP_PREFIX = "http://";

    public static void openUrl(Context context, String url) {
        openUrlOptionallyNewTask(context, url, false);
    }

    public static void openUrlOptionallyNewTask(Context context, String url, boolean newTask) {

        if (url != null && context != null) {

            if (!url.startsWith(HTTP_PREFIX) && !url.startsWith("https://")) {
                url = HTTP_PREFIX + url;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            if (newTask) {
                // Needed when the context is not an Activity; setFlags replaces any flags the
                // intent had.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Checked first so that a device with no matching app gets no launch attempt.
            if (IntentUtils.canResolve(context, browserIntent)) {
                context.startActivity(browserIntent);
            }
        }
    }
}
