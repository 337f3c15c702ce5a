package com.beardedhen.bhbrowser.lib;

/**
 * The file browser's view; its listener is handed to a BrowserView.
 */
public class FileBrowserView {

    /**
     * Listens to the file browser's view.
     */
    public interface Listener {
    }

}
