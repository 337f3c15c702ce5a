/*
 * Adapts a list of items for an AdapterView and can append one footer row after them. setItems
 * replaces the items with a copy of the given list, stores the footer flag and notifies observers.
 * getView builds the footer for the last row and tells the FooterListener each time; otherwise it
 * reuses or inflates an item row and hands it to the ItemBinder.
 */
package com.beardedhen.common.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FooterListAdapter<T> extends BaseAdapter {

    private int itemLayoutRes;
    private int footerLayoutRes;

    private FooterListener footerListener;
    private ItemBinder<T> itemBinder;

    private LayoutInflater inflater;

    private boolean showFooter;
    private List<T> items;

    public FooterListAdapter(Context context, int itemLayoutRes, int footerLayoutRes,
                             FooterListener listener, ItemBinder<T> binder) {

        this.showFooter = false;
        this.itemLayoutRes = itemLayoutRes;
        this.footerLayoutRes = footerLayoutRes;
        this.footerListener = listener;
        this.itemBinder = binder;

        this.items = new ArrayList<T>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not seen; null
     * clears it. An empty or null list sends an invalidated notice even when the footer is shown.
     */
    public void setItems(List<T> items, boolean showFooter) {

        this.items.clear();

        if (items != null) {
            this.items.addAll(items);
        }
        this.showFooter = showFooter;

        if (items != null && items.size() > 0) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        int itemsSize = 0;
        if (items != null) {
            itemsSize = items.size();
            if (showFooter) {
                itemsSize++;
            }
        }
        // For example 3 items with the footer give 4 rows, and no items with the footer give 1.
        return itemsSize;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (showFooter && (position == getCount() - 1)) {

            // The footer is inflated anew on every request and never reuses convertView, so
            // onFooterShown fires each time the footer row is built.
            view = inflater.inflate(footerLayoutRes, parent, false);

            if (footerListener != null) {
                footerListener.onFooterShown();
            }

        } else {
            T object = items.get(position);
            // Only a view with a tag is reused. Footer views never get one, so a recycled footer
            // is not bound as an item.
            boolean inflateNewView = (convertView == null || (convertView.getTag() == null));

            view = inflateNewView ? inflater.inflate(itemLayoutRes, parent, false) : convertView;
            if (itemBinder != null) {
                itemBinder.bindItem(view, object);
            }
            // The tag marks the view as an item row that later getView calls may reuse.
            view.setTag(object);
        }

        return view;
    }
}
