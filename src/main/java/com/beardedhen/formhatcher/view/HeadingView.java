/*
 * Static heading that shows the component label with the component's style applied. It stores no
 * value, so getDisplayedDbValue returns null, and it has nothing to edit or release.
 */
package com.beardedhen.formhatcher.view;

import android.support.v4.app.FragmentActivity;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Heading;
import com.formsonmobile.lite.custom.R;

import java.util.List;

public class HeadingView extends FormComponentView<Heading> {

	public HeadingView(FragmentActivity activity, Heading component,
			FormInstance formInstance, ValueChangeListener c) {
		super(activity, component, formInstance, c, null);
	}

	@Override
	public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
		super.bindValueFields(editable, fields);
		label.setText(component.getLabel(getContext()));
		// No input view or container is passed, so only the label and this view are styled.
		applyComponentStyle(this, null, null, component);
	}

	@Override
	protected int getLayoutId() {
	    return R.layout.heading;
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
