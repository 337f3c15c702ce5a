// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.ProgressListener, the transfer progress callback (callers pass none).
package com.dropbox.client2;

/**
 * Declares no onProgress, unlike the SDK's class, where it is abstract.
 */
public abstract class ProgressListener {
}
