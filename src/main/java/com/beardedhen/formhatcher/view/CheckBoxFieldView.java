/*
 * Shows one yes/no form field as a checkbox whose stored value is "1" when checked and "0"
 * otherwise. The layout comes from the field alignment. bindValueFields then fills the label,
 * restores the checked state from the first value field and wires change handling. Each change
 * moves focus, passes guidance notes to the listener and broadcasts the new stored value read back
 * through getDisplayedDbValue.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.formsonmobile.lite.custom.R;

import java.util.List;

public class CheckBoxFieldView extends FormComponentView<CheckBoxField> {

    private CheckBox checkBox;

    /**
     * Not meant to be used; logs an error when called.
     *
     * @param context
     */
    public CheckBoxFieldView(Context context) {
        super(context);
        Log.e("FieldKit", "CheckBoxFieldView should not be called!!!");
    }

    public CheckBoxFieldView(android.support.v4.app.FragmentActivity activity, CheckBoxField component, FormInstance formInstance,
                             ValueChangeListener listener) {
        super(activity, component, formInstance, listener, null);
    }

    @Override
    public int getLayoutId() {
        // FIELD alignment has its own layout; LEFT and RIGHT both use the inline layout and differ
        // only in which label is shown.
        return component.getFieldAlignment() == FormComponent.AlignmentType.FIELD ?
                R.layout.checkbox_field : R.layout.checkbox_inline;
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {
        super.bindValueFields(enabled, valueFields);

        // checkBox is assigned only here, so getDisplayedDbValue depends on bindValueFields having
        // run first.
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        TextView leftLabel = (TextView) findViewById(R.id.checkbox_label_left);
        TextView rightLabel = (TextView) findViewById(R.id.checkbox_label_right);

        // LEFT puts the text on the right label and hides the left one, and RIGHT does the
        // reverse. FIELD keeps both label views visible. Any other alignment leaves the inherited
        // label field unchanged.
        switch (component.getFieldAlignment()) {
            case LEFT:
                rightLabel.setText(component.getLabel(getContext()));
                leftLabel.setVisibility(View.GONE);
                label = rightLabel;
                break;

            case RIGHT:
                leftLabel.setText(component.getLabel(getContext()));
                rightLabel.setVisibility(View.GONE);
                label = leftLabel;
                break;

            case FIELD:
                leftLabel.setText(component.getLabel(getContext()));
                label = leftLabel;
                break;
        }

        // Only the exact string "1" counts as checked; null, "" or "true" give an unchecked box.
        // valueFields needs at least one element.
        boolean isChecked = "1".equals(valueFields.get(0).getFieldValue());
        checkBox.setChecked(isChecked);
        checkBox.setEnabled(enabled);
        checkBox.setOnFocusChangeListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Moving focus to the box lets the focus listener registered above react before
                // the value is reported.
                buttonView.requestFocus();
                if (listener != null) {
                    listener.onValueChanged(component.getGuidanceNotes(component.getDataFieldName()));
                }

                // The broadcast value is the same "1" or "0" text that is stored, so listeners see
                // the stored form.
                broadcastFieldChanged(getDisplayedDbValue());
            }
        });

        applyComponentStyle(this, checkBox, null, component);
    }

    @Override
    public void setEditable(boolean isEditable) {
        // TODO implement non-editable functionality for checkbox;
    }

    @Override
    public void releaseResources() {
        // nothing to do
    }

    @Override
    public String getDisplayedDbValue() {
        // Mirrors the parsing in bindValueFields, so a stored "1" reads back as "1".
        return checkBox.isChecked() ? "1" : "0";
    }

}
