package com.beardedhen.common.remote;

/**
 * Framework level interface used to instantiate tasks using either the Sync or
 * ASync parent classes
 */
public interface RemoteTaskRunner {
	public void run();
}
