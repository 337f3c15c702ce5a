/*
 * Spinner-based choice field. Binding loads the options, selects the stored value and installs a
 * selection listener. On each selection the listener broadcasts the value, informs the listener
 * and the activity, and recolours the report-level icon. A dropdown that names a parent value
 * field also registers a receiver. When the parent's broadcast arrives, the receiver reloads the
 * options, and an empty result broadcasts "" so that further dependents clear too. getValueFields
 * writes the current selection and its report level into the first value field.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.formsonmobile.lite.custom.R;

import java.util.List;

public class DropdownView extends FormComponentView<Dropdown> {

	private FontAwesomeText iconView;

	private Spinner spinner;
	private List<OptionListItem> options;

	private DropdownOptionAdapter optionAdapter;
	/**
	 * Non-null only for dropdowns with a parent field, from bindValueFields until
	 * releaseResources.
	 */
	private DropdownItemReceiver itemReceiver;

	public DropdownView(FragmentActivity activity, Dropdown component,
			FormInstance formInstance, ValueChangeListener c) {
		super(activity, component, formInstance, c, null);
	}

	@Override
	public int getLayoutId() {
		// Table summary cells use a separate layout; both layouts must contain the spinner, icon
		// and container ids used below.
		return component.isTableSummaryCell() ? R.layout.table_summary_dropdown_cell : R.layout.dropdown_field;
	}

	@Override
	public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
		super.bindValueFields(editable, fields);
		// Only the first value field is used, so the list must hold at least one entry.
		String value = fields.get(0).getFieldValue();

		spinner = (Spinner) findViewById(R.id.spinner_field);
		iconView = (FontAwesomeText) findViewById(R.id.dropdown_icon);

		options = component.getOptions(activity);
		setupSpinner(value);

		// The spinner accepts input only when the view is editable and the specifier is not
		// locked.
		spinner.setEnabled(editable && !isSpecifierLocked());
		spinner.setOnFocusChangeListener(this);

		ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
		applyComponentStyle(this, spinner, container, component);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg, View view, int pos, long id) {
				OptionListItem option = (OptionListItem) arg.getSelectedItem();
				String fieldName = getFullDataFieldName();
				// The broadcast is keyed by this field's full data field name, which is the name
				// dependent dropdowns compare with their parent name.
				broadcastItemChange(fieldName, option.getValue());
				if(listener != null)
					listener.onValueChanged(component.getGuidanceNotes(component.getDataFieldName(),
							option.getValue()));

				// update report level icons
				ReportLevel level = component.getReportingLevel(option.getValue());
				// The icon colour follows the report level of the chosen value.
				iconView.setTextColor(getResources().getColor(level.getIndicatorColourId()));

				TextView text = (TextView) arg.getChildAt(0);
				// Child 0 of the spinner is the view for the selected item, which gets the field
				// style.
				applyFieldStyle(text);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// select nothing
			}
		});

		// Only dropdowns that depend on a parent list listen for item changes.
		if (component.getParentValueFieldName() != null) {
			itemReceiver = new DropdownItemReceiver();
			IntentFilter filter = new IntentFilter("com.beardedhen.formhatcher.ACTION_DROPDOWN_ITEM_CHANGED");
			getContext().registerReceiver(itemReceiver, filter);
		}
	}

	/**
	 * Order: notify dependent dropdowns in this app, then publish the field change, then tell the
	 * activity when it implements ChoiceChangeListener.
	 */
	private void broadcastItemChange(String sourceFieldName, String fieldValue) {
		Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_DROPDOWN_ITEM_CHANGED");
		intent.putExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME", sourceFieldName);
		intent.putExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE", fieldValue);
		// Only this app's receivers get the chosen value.
		intent.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(intent);

		broadcastFieldChanged(fieldValue);

		// let the activity know the choice has changed
		if (activity instanceof ChoiceChangeListener) {
			((ChoiceChangeListener)activity).onChoiceChanged();
		}
	}

	/**
	 * Rebuilds the adapter from the current options. The stored value is matched with equals
	 * against each option value, and the first match wins. A null or unmatched value leaves the
	 * spinner on its default selection.
	 */
	private void setupSpinner(String value) {
		if (options != null) {
			optionAdapter = new DropdownOptionAdapter(spinner.getContext(), R.layout.dropdown_cell, options);
			optionAdapter.setDropDownViewResource(R.layout.dropdown_cell);
			spinner.setAdapter(optionAdapter);

			// if no value has been passed (or value can't be found), just leave as the default.
			if (value != null) {
					OptionListItem selectedItem = null;
					for (OptionListItem option : options) {
						if (value.equals(option.getValue())) {
							selectedItem = option;
							break;
						}
					}

					if (selectedItem != null) {
						spinner.setSelection(optionAdapter.getPosition(selectedItem));
					}
			}
		} else {
			// With no adapter nothing is selected, so getDisplayedDbValue returns null.
			spinner.setAdapter(null);
		}
		updateIconColour();
	}

	private void updateIconColour() {
		// set the icon colours
		int colourId = (options == null || options.size() == 0) ? R.color.editbox_border_colour : R.color.black;
		iconView.setTextColor(getResources().getColor(colourId));
	}

	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public void releaseResources() {
		if (itemReceiver != null) {
			getContext().unregisterReceiver(itemReceiver);
			itemReceiver = null;
		}
	}

	@Override
	public String getDisplayedDbValue() {
		OptionListItem val = (OptionListItem) spinner.getSelectedItem();
		return val != null ? val.getValue() : null;
	}

	@Override
	public List<ComponentValueField> getValueFields(boolean formSubmissionOnly) {

		String value = getDisplayedDbValue();

		// determine the report level
		ReportLevel lvl = ReportLevel.INVALID_VALUE;
		// null and "" are both looked up as null, so they share one report level.
		if (TextUtils.isEmpty(value)) {
			lvl = component.getReportingLevel(null);
		} else {
			lvl = component.getReportingLevel(value);
		}

		// The first value field is updated in place, and the same list is returned.
		ComponentValueField current = valueFields.get(0);
		current.setFieldName(component.getDataFieldName());
		current.setFieldValue(value);
		current.setReportLevel(lvl);

		return valueFields;
	}

	@Override
	public String getStatusText(boolean isNewForm) {
		String error = null;
		if (component.isRequired(isNewForm)) {
			OptionListItem current = (OptionListItem) spinner.getSelectedItem();
			// A required field fails when nothing is selected or when the selected option's value
			// is empty.
			if (current == null || TextUtils.isEmpty(current.getValue())) {
				error = getMandatoryFieldError();
			}
		}
		return error;
	}

	@Override
	public void setError(String text) {
		View selectedView = spinner.getSelectedView();
		if (selectedView != null) {
			optionAdapter.showErrorOnView(selectedView, "Bad error");
		}
	}

	private class DropdownItemReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {

				String listName = component.getParentValueFieldName();

				// listName is non-null here, because the receiver is registered only when a parent
				// field name exists.
				if (listName.equals(intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME"))) {

					// value selected in the parent dropdown
					String tmpValue = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE");

					// update the options
					options = component.getOptions(null, tmpValue);

					// update icon colours
					updateIconColour();

					// With no options left, an empty value is broadcast so dropdowns that depend
					// on this one clear in turn.
					if (options == null || options.size() == 0) {
						String fieldName = getFullDataFieldName();
						broadcastItemChange(fieldName, "");
					}

					// The previously stored value is reselected only if it still appears in the
					// new options.
					String dbValue = valueFields.get(0).getFieldValue();
					setupSpinner(dbValue);
				}
			}
		}
	}

	/**
	 * Adapter over OptionListItem that keeps its own list reference to build drop-down rows
	 * showing each option's label.
	 */
	class DropdownOptionAdapter extends ArrayAdapter<OptionListItem> {

		Context context;
		List<OptionListItem> options;

		public DropdownOptionAdapter(Context context, int textViewResourceId, List<OptionListItem> options) {
			super(context, textViewResourceId, options);
			this.context = context;
			this.options = options;
		}
		
		public void showErrorOnView(View view, String error) {

			TextView tv = (TextView) view.findViewById(R.id.dropdown_text);
			tv.setError("Bad Error");
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused; a new row is inflated only when convertView is null.
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.dropdown_cell, null);
			}
			
			OptionListItem option = options.get(position);
			
			TextView tv = (TextView) row.findViewById(R.id.dropdown_text);
			tv.setText(option.getLabel());
			
			return row;
		}
	}

	@Override
	public void styleEditField() {
		super.styleEditField();
		// The table cell background replaces the style applied by the superclass.
		spinner.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.table_cell_bg));
	}
}
