/*
 * Runs a NewRemoteTask through AsyncTask: doInBackground calls task.run off the main thread, and
 * onPostExecute passes the result to callbackResponse on the main thread. The constructor makes
 * the task's cancellation check follow this AsyncTask's cancelled state.
 */
package com.beardedhen.common.remote;

import android.os.AsyncTask;
import android.os.Build;

public class RemoteTaskAsync<T> extends AsyncTask<Void, Void, T> implements
        NewRemoteTask.TaskStatus, RemoteTaskRunner {

	/**
	 * API level 11, the first level with executeOnExecutor; the thread pool executor lets tasks
	 * run in parallel.
	 */
	private static final int HONEYCOMB = 11;
	private NewRemoteTask<T> task;

	public RemoteTaskAsync(NewRemoteTask<T> task) {

		this.task = task;
		this.task.setTaskStatusListener(new NewRemoteTask.TaskStatus() {

			@Override
			public boolean isCancelled() {
				return RemoteTaskAsync.this.isCancelled();
			}
		});
	}

	@Override
	protected T doInBackground(Void... params) {

		return task.run();
	}

	@Override
	protected void onPostExecute(T response) {

		task.callbackResponse(response);
	}

	@Override
	public void run() {

		if (Build.VERSION.SDK_INT >= HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			        (Void) null);
		} else {
			execute((Void) null);
		}
	}
}
