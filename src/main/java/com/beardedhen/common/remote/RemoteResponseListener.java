/*
 * Callback pair through which a remote task reports either its parsed response or failure details
 * such as status and flags.
 */
package com.beardedhen.common.remote;

public interface RemoteResponseListener<T> {

    public void responseSuccess(T response);

    public void responseFailure(RemoteRequestFailureParams failureParams);
}
