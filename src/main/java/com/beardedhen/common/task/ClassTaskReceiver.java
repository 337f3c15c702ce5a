/*
 * Turns an alarm broadcast into a wakeful start of a service. The broadcast's action names the
 * task, and the subclass maps it through getTaskClass to a TaskIntentService subclass.
 * startWakefulService holds a wake lock until the service calls completeWakefulIntent, which
 * TaskIntentService does after runTask returns.
 */
package com.beardedhen.common.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

/**
 * Core broadcast receiver used to run scheduled tasks via intent services
 */
public abstract class ClassTaskReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        try {
            if (intent != null && intent.getAction() != null) {
                action = intent.getAction();
                Log.i("CommonLib", "Scheduled task " + action);
                if (!TextUtils.isEmpty(action)) {
                    Class<? extends TaskIntentService> clazz = getTaskClass(action);
                    // A null class means the action is not handled, so the broadcast is ignored
                    // and nothing starts.
                    if (clazz != null) {
                        // The new intent targets the service class only, and the action and extras
                        // of the broadcast are not copied into it.
                        Intent i = new Intent(context, clazz);
                        startWakefulService(context, i); // start wakeful service
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CommonLib", "Error running scheduled task: " + action, e);
        }
    }

    protected abstract Class<? extends TaskIntentService> getTaskClass(String action);
}
