/*
 * Read-only text component. It shows the component label, and it replaces the label with the
 * stored value converted for display when exactly one value field holds non-empty text. The
 * component has no value of its own to save and no resources to release.
 */
package com.beardedhen.formhatcher.view;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class FreeTextView extends FormComponentView<FreeText> {

	public FreeTextView(FragmentActivity activity, FreeText component,
			FormInstance formInstance, ValueChangeListener c) {
		super(activity, component, formInstance, c, null);
	}

	@Override
	public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
		super.bindValueFields(editable, fields);
		label.setText(component.getLabel(getContext()));
		applyComponentStyle(this, null, null, component);
		
		// Only a single non-empty value overrides the label; if conversion fails, the label set
		// above stays in place.
		if (fields != null && fields.size() == 1) {
			String dbValue = fields.get(0).getFieldValue();
			if (!TextUtils.isEmpty(dbValue)) {
				try {
					dbValue = component.convertFromDbToDisplayValue(getContext(), dbValue);
					label.setText(dbValue);
				} catch (ParseException e) {
					Log.e("FormsOnMobile", "Unable to convert value for display: " + dbValue, e);
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
	    return R.layout.free_text;
	}

	@Override
	public void setEditable(boolean editable) {
	    // not needed for this view
	}

	@Override
	public void releaseResources() {
	    // not needed for this view
	}

	@Override
	public String getDisplayedDbValue() {
		return null;
	}
	

}
