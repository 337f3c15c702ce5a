/*
 * Callback for choosing a form definition, with an optional existing form list item.
 */
package com.beardedhen.formhatcher.ui;

import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;

public interface FormDefinitionListener {
	void onFormDefinitionSelected(FormListInstance formItem, FormSummaryDefinition definition);
}
