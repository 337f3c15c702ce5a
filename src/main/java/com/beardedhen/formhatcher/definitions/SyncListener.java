package com.beardedhen.formhatcher.definitions;

/**
 * Told how a definition sync went: how many definitions are being downloaded, or that the list
 * could not be fetched.
 */
public interface SyncListener {

    /**
     * updated is true exactly when defsToUpdate is above zero.
     */
    void onSuccess(int defsToUpdate, boolean updated);

    void onFailure();
}
