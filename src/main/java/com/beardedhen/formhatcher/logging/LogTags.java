/*
 * Logcat tag constants shared by the app's logging classes.
 */
package com.beardedhen.formhatcher.logging;

public interface LogTags {
    public static final String TAG = "FormsOnMobile";
    public static final String DEBUG_TAG = "FormHatcher-debug";
}
