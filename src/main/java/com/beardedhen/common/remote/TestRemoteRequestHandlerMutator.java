package com.beardedhen.common.remote;

/**
 * Mutator used in testing to set the class implementation to enable this to
 * take effect
 */
public interface TestRemoteRequestHandlerMutator<T> {

	public void setHandler(RemoteRequestHandler<T> handler);
}
