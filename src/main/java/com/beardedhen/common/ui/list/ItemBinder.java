package com.beardedhen.common.ui.list;

import android.view.View;

/**
 * Class for binding widgets within a list item, to some values from its related object.
 * <p/>
 * Should be referenced when creating a FooterListAdapter.
 *
 */
public interface ItemBinder<T> {
    /**
     * Called only for item rows. The view may be recycled from an earlier item.
     */
    void bindItem(View view, T obj);
}
