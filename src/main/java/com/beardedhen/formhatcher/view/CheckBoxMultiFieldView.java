/*
 * Lets the user pick several options for one field and stores their values joined by "|". The
 * chosen labels appear one per line in an edit field that takes no typing. Tapping the field opens
 * a dialog of checkboxes that works on a copy of the selection, which only its OK button commits.
 * When the component has a parent value field, a broadcast receiver reloads the options whenever
 * that parent dropdown changes. It also drops selections that belong to a different parent value.
 * releaseResources must be called to unregister that receiver.
 */
package com.beardedhen.formhatcher.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.formsonmobile.lite.custom.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CheckBoxMultiFieldView extends FormComponentView<CheckBoxMultiField> {

    /**
     * Non-null only while registered: it is set in bindValueFields when a parent field name exists
     * and cleared in releaseResources.
     */
    private SourceChangeReceiver receiver;
    private List<OptionListItem> options;
    /**
     * Holds option objects taken from options, in the order they were stored or checked. The
     * dialog, the receiver and getDisplayedDbValue all read this one list.
     */
    private List<OptionListItem> selectedItems = new ArrayList<>();
    private EditText displayField;
    private boolean editable = true;

    public CheckBoxMultiFieldView(android.support.v4.app.FragmentActivity activity, CheckBoxMultiField component, FormInstance formInstance, ValueChangeListener listener) {
        super(activity, component, formInstance, listener, null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.checkbox_multi_field;
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {
        // The editable flag gates the click handler below; setEditable can change it later without
        // rebinding.
        editable = enabled;
        super.bindValueFields(enabled, valueFields);
        displayField = (EditText) findViewById(R.id.edit_field);
        // For example, a stored "a|c" with option values a, b and c selects options a and c, in
        // that order.
        String allselections = valueFields.get(0).getFieldValue();
        options = component.getOptions(activity);
        if (!TextUtils.isEmpty(allselections)) {
            // Pattern.quote is needed because a bare "|" is regex alternation and would split the
            // text into single characters.
            String[] stringselecs = allselections.split(Pattern.quote("|"));
            if (stringselecs != null ) {
                for (String item: stringselecs) {
                    if (item != null) {
                        // only the first option with a matching value is selected
                        for (OptionListItem option : options) {
                            if (item.equals(option.getValue())) {
                                selectedItems.add(option);
                                break;
                            }
                        }
                    }
                }
            }
        }



        displayField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when the field is editable and there is at least one
                // option to show.
                if (editable && options != null && options.size() > 0) {
                    displayField.setSelected(true);
                    new ItemPickerDialog(getContext()).show();
                }
            }
        });

        // A null key listener blocks typing, so the text changes only through the dialog while
        // clicks still reach the listener.
        displayField.setKeyListener(null);
        refreshDisplay();

        applyComponentStyle(this, displayField, null, component);

        // The receiver is registered on the view's context and stays registered until
        // releaseResources unregisters it.
        if (component.getParentValueFieldName() != null) {
            receiver = new SourceChangeReceiver();
            getContext().registerReceiver(receiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_DROPDOWN_ITEM_CHANGED"));
        }
    }

    public void refreshDisplay() {
        // Clearing first means an empty or missing option list shows blank text even if selections
        // remain.
        displayField.setText("");
        if (options != null && !options.isEmpty() && selectedItems != null) {
            StringBuilder sb = new StringBuilder();
            for (OptionListItem selected : selectedItems) {
                // Labels are separated by newlines with none leading, e.g. "Red\nBlue".
                sb.append((sb.length() == 0 ? "" : "\n") + selected.getLabel());
            }
            displayField.setText(sb.toString());
        }
    }

    @Override
    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    @Override
    public void releaseResources() {
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public String getDisplayedDbValue() {
        // Selected values a and c give "a|c", and no selection gives "", matching the format
        // parsed in bindValueFields.
        StringBuilder sb = new StringBuilder();

        if (selectedItems != null) {
            for (OptionListItem item : selectedItems) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(item.getValue());
            }
        }

        return sb.toString();
    }

    private class SourceChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String changed = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME");
                // Broadcasts for other parent lists are ignored. A missing extra gives null, and
                // equals then returns false.
                if (component.getParentValueFieldName().equals(changed)) {
                    String source = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE");
                    // Reloads the option list for the parent's new value, so the next dialog shows
                    // only options under that value.
                    options = component.getOptions(null, source);

                    if (selectedItems != null) {
                        List<OptionListItem> toKeep = new ArrayList<>();

                        for (OptionListItem selected : selectedItems) {
                            // For example, if the parent changes from X to Y, selections whose
                            // parent value is X are dropped and those under Y stay.
                            if (source.equals(selected.getParentListItemValue())) {
                                toKeep.add(selected);
                            }
                        }

                        selectedItems.clear();
                        selectedItems.addAll(toKeep);
                    }
                    refreshDisplay();
                }
            }
        }
    }

    private class ItemListAdapter extends BaseAdapter {

        private List<OptionListItem> items;
        /**
         * A separate copy of the selection, so Cancel leaves selectedItems untouched and OK copies
         * it back.
         */
        private List<OptionListItem> checked = new ArrayList<>();

        public ItemListAdapter(Context context, List<OptionListItem> options, List<OptionListItem> selectedValues) {
            items = options;
            if (selectedValues != null) {
                checked.addAll(selectedValues);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row and ignores the recycled view, so each row's checkbox
            // listener is tied to its own option.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.checkbox_multi_select_list_item, null);
            TextView title = (TextView) rowView.findViewById(R.id.item_label);
            CheckBox check = (CheckBox) rowView.findViewById(R.id.item_check);

            final OptionListItem option = items.get(i);
            title.setText(option.getLabel());
            // Matching uses OptionListItem equality against the copied selection.
            check.setChecked(checked.contains(option));

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // The guard stops a repeated check event from adding the same option
                        // twice.
                        if (!checked.contains(option)) {
                            checked.add(option);
                        }
                    } else {
                        checked.remove(option);
                    }
                }
            });

            return rowView;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public List<OptionListItem> getCheckedItems() {
            return checked;
        }
    }

    public class ItemPickerDialog extends Dialog {

        public ItemPickerDialog(Context context) {
            super(context, R.style.dialog);
            setContentView(R.layout.checkbox_multi_input_dialog);

            Button okButton = (Button) findViewById(R.id.ok_button);
            Button cancelButton = (Button) findViewById(R.id.cancel_button);
            ListView list = (ListView) findViewById(R.id.checklist);

            // The adapter reads the current options and copies the current selection, so edits
            // inside the dialog stay private until OK.
            final ItemListAdapter adapter = new ItemListAdapter(getContext(), options, selectedItems);
            list.setAdapter(adapter);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK replaces the selection with the adapter's checked list. The earlier
                    // selections keep their order and newly checked items follow in the order they
                    // were ticked, not option order.
                    selectedItems.clear();
                    selectedItems.addAll(adapter.getCheckedItems());
                    refreshDisplay();
                    displayField.setSelected(false);
                    dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses; changes were made on the adapter's copy, so the
                    // previous selection stays.
                    dismiss();
                }
            });
        }
    }
}
