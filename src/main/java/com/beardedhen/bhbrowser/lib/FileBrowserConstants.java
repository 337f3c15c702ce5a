/*
 * Holds shared constants, here the log tag for the browser.
 */
package com.beardedhen.bhbrowser.lib;

public interface FileBrowserConstants {
    String TAG = "FileBrowser";
}
