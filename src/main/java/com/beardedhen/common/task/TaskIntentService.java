package com.beardedhen.common.task;

import android.app.IntentService;
import android.content.Intent;

/**
 * A class that decouples the process of running a scheduled task, to allow for wakeLock release.
 */
public abstract class TaskIntentService extends IntentService {

    public TaskIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        runTask(i);
        // Release the wake lock only after runTask returns, so the device stays awake for the
        // whole task. If runTask throws, this line is skipped.
        ClassTaskReceiver.completeWakefulIntent(i);
    }

    protected abstract void runTask(Intent i);
}
