/*
 * Receives scheduled broadcasts and passes each non-empty action to the subclass's
 * runScheduledTask. That work runs inside onReceive itself, with no service started.
 */
package com.beardedhen.common.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Core broadcast receiver used to run scheduled tasks
 */
public abstract class ScheduledTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        // Any exception from the subclass is logged with the action and then swallowed, so a
        // failing task does not crash the receiver.
        try {
            if (intent != null && intent.getAction() != null) {
                action = intent.getAction();
                Log.i("CommonLib", "Scheduled task " + action);
                if (!TextUtils.isEmpty(action)) {
                    runScheduledTask(context, action);
                }
            }
        } catch (Exception e) {
            Log.e("CommonLib", "Error running scheduled task: " + action, e);
        }
    }

    protected abstract void runScheduledTask(Context c, String action);
}
