/*
 * Adapts RemoteRequestHandler callbacks to a FormInstanceDownloadListener. A successful response
 * is cast to FormInstance and delivered. A failure is reduced to its connection and authentication
 * flags plus the HTTP status code as text.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.db.FormInstance;

/**
 * Forwards the remote request callbacks of a form instance download to a FormInstanceDownloadListener
 *
 */
public class FormInstanceResponseListener implements RemoteResponseListener {

	private FormInstanceDownloadListener listener;

	public FormInstanceResponseListener(FormInstanceDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void responseSuccess(Object response) {
		deliverInstance((FormInstance) response);
	}

	public void deliverInstance(FormInstance result) {
		listener.onInstanceReceived(result);
	}

	@Override
	public void responseFailure(RemoteRequestFailureParams failureParams) {
		// The status code is turned into text with String.valueOf, so a status of 401 reaches the
		// listener as "401".
		listener.onInstanceFailure(failureParams.isConnectionError(), failureParams.isAuthenticationError(), String.valueOf(failureParams.getStatusCode()));
	}

}
