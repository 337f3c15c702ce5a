/*
 * Shows a grid of form definitions that a new form can be started from. An AsyncTask loads the
 * definitions off the main thread and keeps only those that allow job creation and are not
 * read-only. On the main thread the task then swaps in the shared formDefinitions list, which the
 * adapter reads directly. Loads happen when the view is created (without hidden definitions) and
 * on each definitions-updated broadcast (with them). Tapping a tile either shows a locked message
 * or passes the definition to the host's FormDefinitionListener.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to help a user select a new form to compose.
 */
public class NewFormSelectorFragment extends Fragment {

	/**
	 * Null until the first load finishes, so the grid is empty until then. Each load replaces the
	 * whole list rather than changing it.
	 */
	private List<FormSummaryDefinition> formDefinitions;
	private FormDefinitionListener definitionListener;
	private DefinitionsUpdateReceiver definitionsReceiver;
	private GridView formGrid;
	private FormSummaryAdapter adapter;
	private FormCountListener countListener;

	public static NewFormSelectorFragment newInstance() {
		return new NewFormSelectorFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Each listener is set only if the activity implements it; otherwise it stays null.
		if (activity instanceof FormDefinitionListener) {
			definitionListener = (FormDefinitionListener) activity;
		}

		if (activity instanceof FormCountListener) {
			countListener = (FormCountListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup groupRoot = (ViewGroup) inflater.inflate(R.layout.new_form_selector_fragment, container, false);
		formGrid = (GridView) groupRoot.findViewById(R.id.compose_grid);
		adapter = new FormSummaryAdapter(getActivity());
		formGrid.setAdapter(adapter);

		formGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes the list the grid was last notified about. A reload swaps in a new list
				// on the main thread just before the grid is notified.
				FormSummaryDefinition selected = formDefinitions.get(position);

				if (InAppBilling.isSubscriptionLocked(getActivity(), selected)) {
					MessageDialog.show(getActivity(), "DIALOG_ID_CUSTOM_FORMS_LOCKED",
							R.string.in_app_no_custom_forms_product, R.string.general_ok);
				} else {
					definitionListener.onFormDefinitionSelected(null, selected);
				}
			}
		});

		// Registered each time the view is created and unregistered in onDestroyView.
		definitionsReceiver = new DefinitionsUpdateReceiver();
		getActivity().registerReceiver(definitionsReceiver,
				new IntentFilter("com.beardedhen.formhatcher.ACTION_FORM_DEFINITIONS_UPDATED"));
		// The first load leaves out hidden definitions, while broadcast-driven reloads include
		// them.
		reloadDefinitions(false);
		return groupRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// a purchase made meanwhile unlocks tiles: their lock icons are bound again
		refresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (definitionsReceiver != null) {
			getActivity().unregisterReceiver(definitionsReceiver);
		}
	}

	private class FormSummaryAdapter extends ArrayAdapter<FormSummaryDefinition> {

		private LayoutInflater inflater;

		public FormSummaryAdapter(Context context) {
			// getCount and getView read formDefinitions directly rather than the list passed to
			// the superclass, so each list the loader swaps in is shown.
			super(context, R.layout.compose_grid_cell, formDefinitions);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return (formDefinitions == null) ? 0 : formDefinitions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FormSummaryDefinition definition = formDefinitions.get(position);

			// Recycled cells are rebound instead of inflated again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.compose_grid_cell, parent, false);
			}

			Integer rgbColour = definition.getFormColourRGB();

			if (rgbColour != null) {
				convertView.setBackgroundColor(rgbColour);
			}

			TextView tvName = (TextView) convertView.findViewById(R.id.definition_name);
			tvName.setText(definition.getFormTitle());

			TextView tvVersion = (TextView) convertView.findViewById(R.id.definition_version);
			tvVersion.setText(getString(R.string.definition_version, definition.getVersionName()));

			FontAwesomeText fontText = (FontAwesomeText) convertView.findViewById(R.id.definition_plus_icon);

			// A tile that billing reports as locked gets a lock icon instead of the plus icon;
			// tapping it shows the locked dialog.
			if (InAppBilling.isSubscriptionLocked(getActivity(), definition)) {
				fontText.setIcon("fa-lock");
			} else {
				fontText.setIcon("fa-plus-circle");
			}
			return convertView;
		}
	}

	/**
	 * BroadcastReceiver subclass used to indicate that the form definitions have been updated
	 */
	private class DefinitionsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the definitions-updated action triggers a reload.
			if ((intent != null) && (intent.getAction() != null)) {
				if ("com.beardedhen.formhatcher.ACTION_FORM_DEFINITIONS_UPDATED".equals(intent.getAction())) {
					reloadDefinitions(true);
				}
			}
		}
	}

	/**
	 * Each call starts a separate task; the flag is passed on to the form manager.
	 */
	private void reloadDefinitions(boolean includeHiddenDefinitions) {
		new DefinitionsLoadTask(includeHiddenDefinitions).execute((Void) null);
	}

	/** Async manager for definitions loading */
	private class DefinitionsLoadTask extends AsyncTask<Void, Void, Void> {

		private boolean includeHiddenDefinitions;
		private List<FormSummaryDefinition> loadedDefinitions;

		public DefinitionsLoadTask(boolean includeHiddenDefinitions) {
			this.includeHiddenDefinitions = includeHiddenDefinitions;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadDefinitionsInBackground(params);
		}

		@Override
		protected void onPostExecute(Void unused) {
			publishDefinitions(unused);
		}

		/**
		 * Runs off the main thread. It builds a new filtered list that replaces formDefinitions
		 * on the main thread, rather than changing the old one while the grid shows it.
		 */
		protected Void loadDefinitionsInBackground(Void... params) {
			List<FormSummaryDefinition> definitions =
					InputHoundApplication.getFormManager().getSummaryDefinitions(includeHiddenDefinitions);
			List<FormSummaryDefinition> filtered = new ArrayList<FormSummaryDefinition>();

			for (FormSummaryDefinition definition : definitions) {
				if ((definition.isJobCreationAllowed()) && (!definition.isReadOnly())) {
					filtered.add(definition);
				}
			}
			loadedDefinitions = filtered;
			return null;
		}

		/**
		 * Runs on the main thread from onPostExecute: the list is swapped first, then the grid is
		 * notified, so taps index the new list.
		 */
		protected void publishDefinitions(Void unused) {
			formDefinitions = loadedDefinitions;

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}

			if (formDefinitions != null) {
				// Counts the entries that pass the same filter as the loader; because the list is
				// already filtered, five loaded tiles give a count of 5.
				int totalAvailableDefinitions = 0;
				for (FormSummaryDefinition definition : formDefinitions) {
					if ((definition.isJobCreationAllowed()) && (!definition.isReadOnly())) {
						totalAvailableDefinitions++;
					}
				}
				countListener.onFormCountChanged(totalAvailableDefinitions);
			}
		}
	}

	/**
	 * Rebinds the visible cells with the current list, which also updates each tile's lock icon.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
