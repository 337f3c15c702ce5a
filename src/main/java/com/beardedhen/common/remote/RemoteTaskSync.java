/*
 * Runs the task on the calling thread and then delivers its result through callbackResponse; if
 * run throws, null is delivered instead.
 */
package com.beardedhen.common.remote;

/**
 * Framework level implementation of the RemoteTaskRunner using sync processing
 */
public class RemoteTaskSync<T > implements RemoteTaskRunner {

    private NewRemoteTask<T> task;

    public RemoteTaskSync(NewRemoteTask<T > task) {
        this.task = task;
    }

    @Override
    public void run() {
        T response = null;

        try {
            response = task.run();
        } catch (Exception e) {
        }

        task.callbackResponse(response);
    }
}
