package com.beardedhen.formhatcher.server.service.form.download;

import com.beardedhen.formhatcher.db.FormInstance;

/**
 * A listener for the result of a form instance download
 */
public interface FormInstanceDownloadListener {

	/**
	 * formInstance may be null when the reply held no instance.
	 */
	public void onInstanceReceived(FormInstance formInstance);

	/**
	 * debugMessage holds the HTTP status code as text.
	 */
	public void onInstanceFailure(boolean isNetworkError, boolean isAuthenticationError, String debugMessage);

}
