/*
 * Date/time form field. It shows the stored database value as display text in an EditText and
 * opens a DateTimePickerDialog when the field is tapped. The picked date is written back as
 * formatted text, and getDisplayedDbValue converts that text back to the database form. editText
 * is assigned only in bindValueFields, and getDisplayedDbValue and onDateSelected use it without a
 * null check, so binding must come first.
 */
package com.beardedhen.formhatcher.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.ui.dialog.DateTimePickerDialog;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("ViewConstructor")
public class DatePickerView extends FormComponentView<DateTimeField> implements View.OnFocusChangeListener, DateTimePickerDialog.DateTimePickedListener {

	/**
	 * Month used to seed the picker when the field is empty and the picker asks only for day and
	 * month.
	 */
	private static final int DEFAULT_MONTH = Calendar.JUNE;

	private EditText editText;

	public DatePickerView(Context context) {
		super(context);
		// This constructor only logs; it binds no component, so the view is not usable as a field.
		Log.e("FormsOnMobile", "DatePickerView should not be called!!!");
	}

	public DatePickerView(FragmentActivity activity, DateTimeField component,
			FormInstance formInstance, ValueChangeListener c,
			ValidationListener v) {
		super(activity, component, formInstance, c, v);
	}

	@Override
	public int getLayoutId() {
		return R.layout.date_picker_field;
	}

	@Override
	public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
		super.bindValueFields(editable, fields);

		// Only the first value field is read, so the list must hold at least one entry.
		String value = fields.get(0).getFieldValue();

		// convert value for display
		String displayValue = "";
		// If conversion fails, the field shows an empty string.
		try {
			displayValue = component.convertFromDbToDisplayValue(getContext(), value);
		} catch (ParseException | NumberFormatException e2) {
			Log.e("FormsOnMobile", "Unable to format date for display:", e2);
		}

		editText = (EditText) findViewById(R.id.edit_field);
		editText.setOnFocusChangeListener(this);
		editText.setText(displayValue);

		ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
		applyComponentStyle(this, editText, container, component);

		// check if field is editable (or should be readonly).
		if (!editable || component.isReadOnly()) {
			// A disabled field gets no touch listener and no hint, so the picker can never open.
			editText.setEnabled(false);
		} else {
			editText.setEnabled(true);

			// open the date/time picker when the field is tapped
			editText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					// Only the finger-up event opens the picker, and returning true consumes it;
					// every other event returns false and falls through to the EditText.
					if (event.getAction() == MotionEvent.ACTION_UP) {

						editText.requestFocus();

						if (listener != null) {
							// The listener receives this field's guidance notes on each tap,
							// before the picker appears.
							listener.onValueChanged(component.getGuidanceNotes(component.getDataFieldName()));
						}

						DateTimePickerDialog.DateTimePickerMode pickerMode = component.getDateTimePickerType(getContext());
						DateTimePickerDialog picker = new DateTimePickerDialog(activity, DatePickerView.this, pickerMode);
						picker.set24HourFormat(component.isTimeIn24HourFormat(getContext()));
						// Existing text seeds the picker; if parsing fails, the picker keeps its
						// own initial date.
						if (!TextUtils.isEmpty(editText.getText())) {
							try {
								String current = editText.getText().toString();
								picker.setInitialDate(component.getDateValue(getContext(), current));
							} catch (ParseException e) {
								Log.e("FormsOnMobile", "Unable to parse date/time", e);
							}
						} else {
							// if we're only defining day and month, default to 1 June
							if (component.getDateTimePickerType(getContext()) == DateTimePickerDialog.DateTimePickerMode.DATE_DAY_MONTH_ONLY) {
								Calendar c = Calendar.getInstance();
								// Sets the date to 1 June with year 2000; the time fields keep the
								// current time from getInstance.
								c.set(2000, DEFAULT_MONTH, 1);
								picker.setInitialDate(c);
							}
						}
						picker.show();
						handled = true;
					}
					return handled;
				}
			});
 
			String hint = component.getHint(getContext());
			if (hint != null) {
				editText.setHint(hint);
			}
		}
	}

	@Override
	public String getStatusText(boolean isNewForm) {
		String error = null;
		if (editText != null) {
			String text = editText.getText().toString();
			// Whitespace counts as content here, because TextUtils.isEmpty only checks for null or
			// zero length.
			if (component.isRequired(isNewForm) && TextUtils.isEmpty(text)) {
				error = getMandatoryFieldError();
			}
		}
		return error;
	}

	@Override
	public void setError(String text) {
		if (editText != null) {
			editText.setError(text);
		}
	}

	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public void onPickerCancelled() {
	}

	@Override
	public void onDateSelected(Date d) {
		try {
			if (d != null) {
				editText.setText(component.formatDate(getContext(), d));
				editText.setError(null); // clear any previous error

				// Validation is scheduled only for a real date; clearing the field does not
				// schedule validation.
				scheduleValidation();
			} else {
				// no date selected, so clear the field
				editText.setText(null);
			}
		} catch (ParseException e) {
			Log.e("FormsOnMobile", "Unable to format date", e);
		}
	}

	@Override
	public String getDisplayedDbValue() {
		// If parsing the text fails, this method returns null instead of throwing.
		String userValue = editText.getText().toString();

		// Extract the value to store in the database from the user-entered text.
		String displayedDbValue = null;
		try {
			displayedDbValue = component.convertFromDisplayToDBValue(getContext(), userValue);
		} catch (ParseException e) {
			Log.e("FormsOnMobile", "Unable to parse data: ", e);
		}

		return displayedDbValue;
	}

	@Override
	public void releaseResources() {
	}
}
