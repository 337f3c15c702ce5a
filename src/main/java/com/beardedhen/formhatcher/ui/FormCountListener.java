/*
 * Callback that receives the number of form definitions available to compose.
 */
package com.beardedhen.formhatcher.ui;

public interface FormCountListener {
	void onFormCountChanged(int totalFormCount);
}
