/*
 * Declares the calls a presenter makes on a file browser screen: showing folder items, its title
 * and current directory, toggling the up and select controls, and registering a listener.
 */
package com.beardedhen.bhbrowser.lib;

import java.util.List;

// the MVP view contract for the browser elements
public interface BrowserView {
    public void setDisplayedFolderItems(List<FileItem> items);

    /**
     * The listener type is nested in FileBrowserView, not declared in this interface.
     */
    public void setFileBrowserListener(FileBrowserView.Listener listener);

    void setBrowserTitle(String currentFolderName);

    void setUpControlEnabled(boolean enabled);

    void setSelectControlEnabled(boolean enabled);

    void setCurrentDirectory(String currentFolder);
}
