package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.db.FormFieldList;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.component.FieldCollectionDefinition;
import com.beardedhen.formhatcher.intents.IntentKeys;

/**
 * Base view for a field collection definition, which is hidden
 * according to the definition's hide rule
 */
public abstract class FieldCollectionView extends LinearLayout {

	private FormInstance instance;
	protected FieldCollectionDefinition definition;
	protected CollectionChangeReceiver changeReceiver;
	
	public FieldCollectionView(Context context, FieldCollectionDefinition definition, FormInstance formInstance) {
		super(context);
		
		this.definition = definition;
		this.instance = formInstance;
	}
	
	public void registerChangeReceiver() {
		this.changeReceiver = new CollectionChangeReceiver();
		this.getContext().registerReceiver(
				changeReceiver, 
				new IntentFilter("com.beardedhen.formhatcher.ACTION_FIELD_CHANGED"),
				IntentKeys.PERMISSION_INTERNAL_BROADCAST, null
		);
	}
	
	@Override
	public void onDetachedFromWindow() {
		if (this.changeReceiver != null) {
			this.getContext().unregisterReceiver(this.changeReceiver);
			this.changeReceiver = null;
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Implemented by sub-classes to inflate the desired layout
	 * @param inflater
	 * @param root
	 */
	
	public abstract void inflateLayout(LayoutInflater inflater, ViewGroup root);	
	
	/**
	 * Returns the list index of the collection, which may be null
	 * @return
	 */
	
	protected abstract Long getListIndex();
	
	/**
	 * After list field values have been displayed to update, the
	 * visibility of the list can be updated
	 * @param valueEntries
	 */
	
	public void updateVisibility(FormFieldList valueEntries, String fieldName) {
		VisibilityRule collectionVisibilityRule = this.definition.getHideRule();
		if (collectionVisibilityRule != null) {
			Long listIndex = this.getListIndex();
			if (fieldName != null && !collectionVisibilityRule.hasField(fieldName, listIndex)) {
				// The changed field is not part of the rule, so the visibility stays as it is
				return;
			}
			boolean isMatched = collectionVisibilityRule.isRuleMatched(
					this.getContext(),
					valueEntries, 
					listIndex);
			this.setVisibility(isMatched ? View.GONE : View.VISIBLE);			
		}
	}
	
	/**
	 * Listens for database value changes
	 */
	
	private class CollectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String changedFieldName = intent.getStringExtra(
					"com.beardedhen.formhatcher.EXTRA_FIELD_NAME"
			);
			String changedOptionCode = intent.getStringExtra(
					"com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE"
			);
			
			// Records the changed value before the visibility is re-evaluated
			instance.addDisplayedFieldValue(changedFieldName, changedOptionCode);
			FormFieldList valueEntries = instance.getDisplayedFormFieldList();
			
			FieldCollectionView.this.updateVisibility(valueEntries, changedFieldName);		
		}			
	}

}
