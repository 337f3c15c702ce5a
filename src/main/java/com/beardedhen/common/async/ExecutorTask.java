/*
 * Lets subclasses start an AsyncTask on the thread pool executor where executeOnExecutor exists,
 * and falls back to plain execute on older releases.
 */
package com.beardedhen.common.async;

import android.os.AsyncTask;
import android.os.Build;

public abstract class ExecutorTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    
    public void executeParallel(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }
}
