package com.beardedhen.common.remote;

/**
 * Deprecated - use RemoteResponseListener instead
 * A Response Listener is used to listen to the results of requests (provided asynchronously). 
 */
@Deprecated
public interface ResponseListener<T> {
	public void responseSuccess(T output);
	public void responseFailure(boolean connectionError, boolean authError, String error);
}
