/*
 * Callback that reports when a form field gains or loses focus, and whether it is writable.
 */
package com.beardedhen.formhatcher.ui;

import android.view.View;

import com.beardedhen.formhatcher.form.component.FormComponent;

public interface ComponentFocusListener {
	void onComponentFocusChanged(View field, FormComponent fComp,
								 boolean isFocused, boolean isWritable);
}
