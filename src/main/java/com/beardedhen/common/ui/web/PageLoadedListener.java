/*
 * Callback run when a location web view finishes loading its page.
 */
package com.beardedhen.common.ui.web;

public interface PageLoadedListener {
    public void onPageLoaded();
}
