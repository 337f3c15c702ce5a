/*
 * A field collection view for one form row, inflating a plain row layout into the given root at
 * full width and wrapped height. It carries a list index that getListIndex reports.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.formsonmobile.lite.custom.R;

public class RowView extends FieldCollectionView {

    private Long listIndex;

    public RowView(Context context, RowDefinition definition, Long listIndex, FormInstance instance) {

        super(context, definition, instance);

        this.listIndex = listIndex;
    }

    @Override
    public void inflateLayout(LayoutInflater inflater, ViewGroup root) {

        // Just a regular old vertical layout
        root.addView(inflater.inflate(R.layout.form_row, root, false),
                     new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                             LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public Long getListIndex() {
        return listIndex;
    }

    /**
     * Lets the row be re-indexed after construction; getListIndex returns the new value from then
     * on.
     */
    public void setListIndex(Long listIndex) {
        this.listIndex = listIndex;
    }
}
