/*
 * Shows a read-only total or average of other fields in the form. When the component names an
 * aggregated data field, the constructor registers a receiver, and each
 * ACTION_AGGREGATE_SOURCE_CHANGED whose source id matches runs recalculateAggregate. That method
 * walks the container passed to setListContainerView, sums matching single-value fields, divides
 * for AVERAGE, stores the result in its own value field, shows it and may broadcast its own
 * change. releaseResources unregisters the receiver, so each constructed view needs a matching
 * call.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.common.text.StringUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.AggregateField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.TextField;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.List;

public class AggregateFieldView extends FormComponentView<AggregateField> {

    private TextView editField;
    private ViewGroup listContainer;
    private AggregateSourceReceiver sourceReceiver;
    /**
     * Scratch totals, reset at the start of each recalculation and filled by sumChildValues.
     */
    private double aggregateTotal;
    private int matchCount;

    public AggregateFieldView(Context context) {
        super(context);
        Log.e("FormsOnMobile", "AggregateFieldView should not be called!!!");
    }

    public AggregateFieldView(android.support.v4.app.FragmentActivity activity, AggregateField component, FormInstance dbInstance, ValueChangeListener vcl, ValidationListener vl) {
        super(activity, component, dbInstance, vcl, vl);
        // With no aggregated field name the receiver stays null and releaseResources has nothing
        // to unregister.
        if (!TextUtils.isEmpty(component.getAggregatedDataFieldName())) {
            sourceReceiver = new AggregateSourceReceiver();
            activity.registerReceiver(sourceReceiver, new IntentFilter(
                    "com.beardedhen.formhatcher.ACTION_AGGREGATE_SOURCE_CHANGED"));
        }
    }

    @Override
    public int getLayoutId() {
        // Summary cells in a table use their own layout.
        return component.isTableSummaryCell() ? R.layout.table_summary_text_cell :
                R.layout.aggregate_field;
    }

    /**
     * A null field leaves the shown text unchanged, and a conversion failure shows "Error!"
     * instead of throwing.
     */
    public void showValue(ComponentValueField valueField) {
        if (valueField != null) {
            String value;
            try {
                value = component.convertFromDbToDisplayValue(
                        getContext(),
                        valueField.getFieldValue());
            } catch (ParseException e) {
                Log.e("FormsOnMobile", "Unable to convert value for display: " +
                        valueField.getFieldValue(), e);
                value = "Error!";
            }
            editField.setText(value);
            animateValueColor(editField);
        }
    }

    @Override
    public void bindValueFields(boolean editable, List<ComponentValueField> valueFields) {
        super.bindValueFields(editable, valueFields);
        // editField must be set here before showValue or getDisplayedDbValue run, as both use it
        // without a null check.
        editField = (TextView) findViewById(R.id.edit_field);
        label = (TextView) findViewById(R.id.label);
        // Inside a list the label is hidden and the value drawn on a transparent background.
        if (!TextUtils.isEmpty(component.getContainingListName())) {
            label.setVisibility(View.GONE);
            editField.setBackgroundColor(Color.TRANSPARENT);
        }
        // The stored value is shown only when there is exactly one value field; otherwise the
        // layout's own text stays.
        if (valueFields != null && valueFields.size() == 1) {
            ComponentValueField valueField = valueFields.get(0);
            String value;
            try {
                value = component.convertFromDbToDisplayValue(
                        getContext(),
                        valueField.getFieldValue());
            } catch (ParseException e) {
                Log.e("FormsOnMobile", "Unable to convert value for display: " +
                        valueField.getFieldValue(), e);
                value = "Error!";
            }
            editField.setText(value);
        }
        ViewGroup valueFieldContainer = (ViewGroup) findViewById(R.id.edit_field_container);
        applyComponentStyle(this, editField, valueFieldContainer, component);
        editField.setGravity(TextAlignments.toGravity(component.getValueTextAlignment()));
    }

    private void sumChildValues(ViewGroup parent, String name) {
        if (parent == null) {
            Log.e("FormsOnMobile", "Null Container");
        } else {
            for (int i = 0; i < parent.getChildCount(); i++) {
                // Sum single values of components whose id matches, recursing into nested groups
                View child = parent.getChildAt(i);
                // A FormComponentView is counted and never searched further, even if it holds
                // children; only other ViewGroups are recursed into.
                if (child instanceof FormComponentView) {
                    FormComponentView fcv = (FormComponentView) child;
                    List<ComponentValueField> vFields = fcv.getValueFields(false);
                    String childName = fcv.getComponent().getFullFieldComponentId();
                    if (vFields == null) {
                        continue;
                    } else if (vFields.size() == 1 && name.equals(childName)) {
                        matchCount++;
                        if (!TextUtils.isEmpty(vFields.get(0).getFieldValue())) {
                            // Non-numeric text makes parseDouble throw NumberFormatException out
                            // of recalculateAggregate to its caller.
                            aggregateTotal += Double.parseDouble(vFields.get(0).getFieldValue());
                        }
                    }
                } else if (child instanceof ViewGroup) {
                    sumChildValues((ViewGroup) child, name);
                }
            }
        }
    }

    @Override
    public void releaseResources() {
        if (sourceReceiver != null) {
            // Nulled after unregistering so a second call does not unregister again.
            activity.unregisterReceiver(sourceReceiver);
            sourceReceiver = null;
        }
    }

    @Override
    public String getDisplayedDbValue() {
        String displayedValue = editField.getText().toString();
        // A plain decimal like "12.5" is returned as is; any other text goes through the
        // display-to-DB conversion, and a parse failure returns null.
        if (!StringUtils.isDecimal(displayedValue)) {
            // values that are not plain decimals are converted from their display form
            try {
                displayedValue = component.convertFromDisplayToDBValue(getContext(), displayedValue);
            } catch (ParseException e) {
                Log.e("FormsOnMobile", "Unable to parse data: ", e);
                displayedValue = null;
            }
        }
        return displayedValue;
    }

    /**
     * Left empty because the value is computed, never typed, so it also never has pending changes.
     */
    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean hasPendingChanges() {
        return false;
    }

    public void recalculateAggregate() {
        String aggregateId = component.getFullAggregateId();
        // Resetting first keeps repeated recalculations from adding to the previous result.
        aggregateTotal = 0D;
        matchCount = 0;
        sumChildValues(listContainer, aggregateId);
        // With no matches the AVERAGE total stays 0 instead of dividing by zero.
        if (component.getAggregateFunctionType() == TextField.AggregateFunctionType.AVERAGE) {
            if (matchCount > 0) {
                aggregateTotal = aggregateTotal / matchCount;
            }
        }
        List<ComponentValueField> valueFields = getValueFields(false);
        if (valueFields != null && valueFields.size() > 0) {
            ComponentValueField valueField = valueFields.get(0);
            // String.valueOf gives forms such as "12.0"; showValue converts that for display.
            valueField.setFieldValue(String.valueOf(aggregateTotal));
            showValue(valueField);
            // The change is broadcast only when this aggregate has a data field name of its own.
            if (!TextUtils.isEmpty(component.getDataFieldName())) {
                broadcastFieldChanged(null);
            }
        }
    }

    private boolean sameSource(String aggregateSource, String aggregateId) {
        boolean sameSource = aggregateSource.equals(aggregateId);
        if (!sameSource) {
            // Example: source "items:price" equals aggregate "items:price"; source "items" has one
            // part and matches aggregate "items:price" by its first part; source "items:qty"
            // matches neither way.
            String[] sourceIdParts = aggregateSource.split(":");
            String[] thisIdParts = aggregateId.split(":");
            if (sourceIdParts.length == 1 && sourceIdParts[0].equals(thisIdParts[0])) {
                sameSource = true;
            }

        }
        return sameSource;
    }

    public void setListContainerView(ViewGroup listContainer) {
        this.listContainer = listContainer;
    }

    private class AggregateSourceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String aggregateSource = intent
                    .getStringExtra("com.beardedhen.formhatcher.EXTRA_AGGREGATE_SOURCE_ID");
            String aggregateId = component.getFullAggregateId();
            if (sameSource(aggregateSource, aggregateId)) {
                try {
                    recalculateAggregate();
                } catch (NumberFormatException e) {
                    // A source still being typed, such as ".", leaves the total as it was
                    Log.e("FormsOnMobile", "Unable to total: " + aggregateId, e);
                }
            }
        }
    }
}
