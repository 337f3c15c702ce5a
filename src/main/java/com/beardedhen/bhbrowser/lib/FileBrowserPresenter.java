/*
 * Defines presenter actions: attaching a view, navigating, refreshing and selecting an item.
 */
package com.beardedhen.bhbrowser.lib;

public interface FileBrowserPresenter {

    void attachView(BrowserView view);

    void navigateTo(String destination);

    void refresh();

    void selectItem(String location);
}
