/*
 * A field collection shown as one column. It inflates the column layout and appends it to the
 * parent at full width and content height. It reports no list index, unlike collections tied to a
 * list row.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.formsonmobile.lite.custom.R;

public class FormColumnView extends FieldCollectionView {

    public FormColumnView(Context context, ColumnDefinition definition, FormInstance formInstance) {
        super(context, definition, formInstance);
    }

    @Override
    protected Long getListIndex() {
        return null;
    }

    @Override
    public void inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        // MATCH_PARENT width with WRAP_CONTENT height lets the column fill the parent's width
        // while growing only as tall as its fields.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(inflater.inflate(R.layout.form_column, parent, false), params);
    }
}
