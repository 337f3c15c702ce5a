/*
 * Builds a NewRemoteTask for each request and hands it to a runner chosen by runInBackground,
 * either async or sync. Overloads exist for the deprecated ResponseListener and for
 * RemoteResponseListener. The shorter overloads fill in defaults and pass them to the full one. If
 * creating or starting the task throws, the listener gets a failure directly instead of through
 * the task.
 */
package com.beardedhen.common.remote;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

public class RemoteRequestHandler<T> {

    /**
     * Overwritten by each call and shared across calls on the same handler, so one handler tracks
     * only its latest runner.
     */
    private RemoteTaskRunner runner;

    /**
     * Changes the static timeout that every NewRemoteTask uses, not just tasks from this handler.
     */
    public static void setResponseTimeout(int millis) {
        NewRemoteTask.setResponseTimeout(millis);
    }

    /**
     * Defaults to running in the background with connection pooling allowed.
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, ResponseListener<T> listener,
                                             Serialiser serialiser, boolean logMessages) {

        boolean runInBackground = true;
        boolean allowConnectionPooling = true;
        return processRequest(context, request, listener, serialiser, runInBackground, logMessages, allowConnectionPooling);
    }

    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, ResponseListener<T> listener,
                                             Serialiser serialiser, boolean logMessages, boolean allowConnectionPooling) {

        boolean runInBackground = true;
        return processRequest(context, request, listener, serialiser, runInBackground, logMessages, allowConnectionPooling);
    }

    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, ResponseListener<T> listener,
                                             Serialiser serialiser, boolean runInBackground, boolean logMessages, boolean allowConnectionPooling) {

        try {
            NewRemoteTask<T> remoteTask = new NewRemoteTask<>(context, request, listener, serialiser, logMessages, allowConnectionPooling);

            // Only the async runner is handed back to the caller below; with a sync runner the
            // caller gets null.
            if (runInBackground) {
                runner = new RemoteTaskAsync<>(remoteTask);
            } else {
                runner = new RemoteTaskSync<>(remoteTask);
            }

            runner.run();

        } catch (Exception e) {

            // creating or starting the task failed, so report the failure here
            if (listener != null) {
                listener.responseFailure(false, false, null);
            }
        }

        return runner instanceof RemoteTaskAsync ? (RemoteTaskAsync) runner : null;
    }

    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                                             Serialiser serialiser, boolean logMessages) {

        boolean runInBackground = true;
        boolean allowConnectionPooling = true;
        return processRequest(context, request, listener, serialiser, runInBackground, logMessages, allowConnectionPooling);
    }

    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                                             Serialiser serialiser, boolean logMessages, boolean allowConnectionPooling) {

        boolean runInBackground = true;
        return processRequest(context, request, listener, serialiser, runInBackground, logMessages, allowConnectionPooling);
    }

    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                                             Serialiser serialiser, boolean runInBackground, boolean logMessages, boolean allowConnectionPooling) {

        try {
            NewRemoteTask<T> remoteTask = new NewRemoteTask<>(context, request, listener, serialiser, logMessages, allowConnectionPooling);

            if (runInBackground) {
                runner = new RemoteTaskAsync<>(remoteTask);
            } else {
                runner = new RemoteTaskSync<>(remoteTask);
            }

            runner.run();

        } catch (Exception e) {

            // creating or starting the task failed, so report the failure here
            if (listener != null) {
                // This failure has neither the connection nor the authentication flag set, and it
                // carries the fixed status code passed here rather than a server's.
                listener.responseFailure(new RemoteRequestFailureParams(false, false, 200));
            }
        }

        return runner instanceof RemoteTaskAsync ? (RemoteTaskAsync) runner : null;
    }


}
