/*
 * Shows the form records of one inspection box as a selectable list, with a debounced text search,
 * a cycling sort control, per-record issue counts and group export by email. Loads start from
 * onResume, from broadcasts and after deletes: LoadFormsTask reads records and summaries off the
 * UI thread, then applyResults assigns allForms and displayedForms, sorts, clears the selection
 * and hands the list to FormListAdapter. allForms holds every loaded record. displayedForms is
 * either that same list or a search result. selectedForms is shared by the select-all box, the row
 * checkboxes, the public query methods and the hosting activity's listeners.
 */
package com.beardedhen.formhatcher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beardedhen.common.share.EmailIntents;
import com.beardedhen.common.text.DateFormatter;
import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeButton;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ExportTask;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.dialog.WaitDialog;
import com.formsonmobile.lite.custom.R;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>A {@link FormListFragment} which display records lists with accompanying search and export
 * functionality. Instances are instantiated using
 * {@link FormListFragment#newInstance(com.beardedhen.formhatcher.db.FormListInstance.InspectionBox)}</p>
 *
 * <p>A hosting activity should implement the {@link SelectionListener} interface in order to
 * consume updates when users perform actions related to the record selection. This is used to
 * update action bars etc. as users select and manipulate records in this
 * fragment.</p>
 *
 */
public class FormListFragment extends Fragment
{
    /**
     * Bundle key under which newInstance stores the inspection box; onCreateView reads the box
     * back from the arguments.
     */
    public static final String ARG_FORM_STATUS_KEY = "com.beardedhen.formhatcher.ARG_FORM_STATUS";

    /**
     * Records the user has ticked. The list is created in onCreateView and cleared on every load,
     * search change and successful delete. The same list object is returned by getSelectedForms
     * and handed to SelectionListener.
     */
    private List<FormListInstance> selectedForms;
    /**
     * Full result of the last successful load. It is the list that the search filter scans and the
     * one the search field's visibility depends on.
     */
    private List<FormListInstance> allForms;
    /**
     * List currently bound to the adapter. Sorting, select-all, group export and the empty view
     * all act on it.
     */
    private List<FormListInstance> displayedForms;
    private ListView recordList;
    private EditText searchField;
    private CheckBox selectAllBox;
    private TextView emptyView;

    private SelectionListener selectionListener;
    private FormDefinitionListener formSelectionListener;
    private ListLoadListener listLoadListener;
    private FormListInstance.InspectionBox inspectionBox;
    private FormListAdapter adapter;
    /**
     * The search runnable still waiting to run. searchHandler is set to null once the runnable has
     * run, so a later keystroke skips removeCallbacks.
     */
    private Runnable searchRunnable;
    private Handler searchHandler;
    /**
     * Only one load runs at a time. loadForms creates a new task only when there is none or the
     * last one has finished.
     */
    private LoadFormsTask loadTask;
    private FormUpdateReceiver formUpdateReceiver;
    private ResetErrorReceiver messageDialogReceiver;
    private static final int DIALOG_REQUEST_CODE = 1;
    private static final String DIALOG_ID_RESET_ERROR_KEY = "DIALOG_ID_RESET_ERROR";
    /**
     * Id of the record whose error icon was tapped last. ResetErrorReceiver resets this record's
     * upload failure count when the matching dialog is confirmed.
     */
    private int pendingErrorFormId;
    private RelativeLayout sortAlphabeticalButton;
	private RelativeLayout sortDateButton;
    private FontAwesomeButton sortDateArrow;
    private FontAwesomeButton sortAlphabeticalArrow;
	private TextView sortAlphabeticalTopText;
	private TextView sortAlphabeticalBottomText;
    /**
     * Stays true until the first non-empty load has been sorted. After that, each load reapplies
     * the current sort through updateSortUi.
     */
    boolean firstLoad = true;

    /**
     * Advanced by both sort buttons. Both comparators read it at compare time, so it must be set
     * before any sort.
     */
    private SortOrder sortOrder = SortOrder.ALPHA_UP;

    /**
     * Replaced by each background load and keyed by form instance id. It stays empty for the
     * inbox, so inbox rows show no issue counts.
     */
    private Map<Integer, FormInstanceDao.FormInstanceReportSummary> summariesByFormId;
    /**
     * Assigned only when the box is not the inbox. For an inbox fragment it stays null and is
     * passed to ListLoadListener as null.
     */
    private FormInstanceDao.ReportSummaryCounts reportSummaryCounts;

    /**
     * Needs both the allow_exports resource flag and the form manager's export flag. It drives
     * only the per-row exportable indicator.
     */
    boolean exportsEnabled = false;

    /**
     * Callback to receive notifications when the loading of forms takes place
     */
    public interface ListLoadListener
    {
        /**
         * Called when the form list has been loaded via the async task
         * @param box the inspection box which was loaded
         * @param size the size of the list which was loaded
         */
        public void onFormsLoaded(FormListInstance.InspectionBox box, int size, FormInstanceDao.ReportSummaryCounts summaryCounts);
    }

    /**
     * Callback to receive notifications when forms become selected, or deselected by the user
     */
    public interface SelectionListener
    {
        /**
         * Called when the records in the list view are updated
         * @param selectedForms a list containing the result of the selection operation
         */
        public void onSelectionUpdated(List<FormListInstance> selectedForms);

        /**
         * Called when no records are currently selected in this fragment
         */
        public void onNoSelection();
    }

    /**
     * Empty public constructor, as the framework needs to recreate fragments. The box is supplied
     * through newInstance arguments instead.
     */
    public FormListFragment() { }

    /**
     * Returns a new instance of {@link FormListFragment}
     * @param box the list of inspection statuses that this list may contain
     * @return the new {@link FormListFragment} instance
     */
    public static FormListFragment newInstance(FormListInstance.InspectionBox box)
    {
        // The box goes into the arguments Bundle as a Serializable, so it is still available when
        // the framework recreates the fragment from its arguments.
        FormListFragment fragment = new FormListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FORM_STATUS_KEY, box);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void onAttach(Activity activity)
    {
		// Each listener is taken only if the activity implements that interface. Otherwise the
		// field stays null, and every callback site checks for null before calling.
		super.onAttach(activity);

		if (activity instanceof SelectionListener) {
			selectionListener = (SelectionListener) activity;
		}

		if (activity instanceof FormDefinitionListener) {
			formSelectionListener = (FormDefinitionListener) activity;
		}

		if (activity instanceof ListLoadListener) {
			listLoadListener = (ListLoadListener) activity;
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inspectionBox and selectedForms are set before the listeners are attached, because the
		// listeners, the load task and the update helpers read them.
		View root = inflater.inflate(R.layout.form_list_fragment, container, false);
        inspectionBox = (FormListInstance.InspectionBox) getArguments().getSerializable(ARG_FORM_STATUS_KEY);
        selectedForms = new ArrayList<FormListInstance>();

        searchField = (EditText) root.findViewById(R.id.search_filter);
        selectAllBox = (CheckBox) root.findViewById(R.id.select_button);
        recordList = (ListView) root.findViewById(R.id.record_list);
        emptyView = (TextView) root.findViewById(R.id.no_records);

        // Fixed for the life of this view; rows read it in getView.
        exportsEnabled = getResources().getBoolean(R.bool.allow_exports)
                && InputHoundApplication.getFormManager().isExportEnabled();

        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Debounce: the runnable from the previous keystroke is removed. Typing "abc"
                // quickly posts three runnables, but only the last one runs, 400 ms after the
                // final key.
                if (searchRunnable != null && searchHandler != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
						// Queries of three or more characters are filtered; shorter text,
						// including empty, restores the full list. "ab" shows everything, "abc"
						// filters. filter() works asynchronously, so on that path the updates
						// below run before the result arrives, and publishResults repeats them
						// with the new list.
						if (s.toString().length() > 2) {
							adapter.getFilter().filter(s.toString());
						} else {
							displayedForms = allForms;
							adapter.setItems(allForms);
						}

						// Any search change drops the selection, so no record that the new list
						// hides can stay selected.
						selectedForms.clear();
						updateSelectionUi();
						updateEmptyView();
						updateControlVisibility();
						adapter.notifyDataSetChanged();
						// Marks that nothing is pending, so the next keystroke does not try to
						// remove a runnable that has already run.
						searchHandler = null;
                    }
                };

				// The Handler is created on the UI thread inside afterTextChanged, so the delayed
				// runnable also runs on the UI thread where it may touch views.
				searchHandler = new Handler();
                searchHandler.postDelayed(searchRunnable, 400);

            }
        });

        bindSortButtons(root);

        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Select-all copies displayedForms, so with a search active only the matching
                // records are selected. notifyDataSetChanged redraws each row's checkbox from
                // selectedForms in getView.
                if (isChecked) {
                    selectedForms.clear();
                    selectedForms.addAll(displayedForms);
                } else {
                    selectedForms.clear();
                }

                updateSelectionUi();
				adapter.notifyDataSetChanged();
            }
        });

        // The adapter starts without items and reports a count of 0 until applyResults or the
        // search path calls setItems.
        adapter = new FormListAdapter(getActivity());
        recordList.setAdapter(adapter);

        // Both receivers are registered on the activity for the lifetime of this view.
        // onDestroyView unregisters them, so broadcasts are handled only while the view exists.
        formUpdateReceiver = new FormUpdateReceiver();
        IntentFilter formReceiverFilter = new IntentFilter();
        formReceiverFilter.addAction("com.beardedhen.formhatcher.ACTION_FORM_INSTANCES_UPDATED");
        formReceiverFilter.addAction("com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED");
        getActivity().registerReceiver(formUpdateReceiver, formReceiverFilter);

        messageDialogReceiver = new ResetErrorReceiver();
        // A dismissed MessageDialog broadcasts this action. ResetErrorReceiver picks out the
        // reset-error dialog by its id.
        IntentFilter messageReceiverFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED");
        getActivity().registerReceiver(messageDialogReceiver, messageReceiverFilter);

        DensityUtils.adjustForDensity(root);
        // On first creation displayedForms is still null, so the empty text shows until the first
        // load completes.
        updateEmptyView();
        return root;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads every time the fragment resumes, so records changed while another screen was in
        // front appear here.
        loadForms();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Setting each receiver to null after unregistering keeps a second pass through this
        // method from unregistering it twice.
        if (formUpdateReceiver != null) {
            getActivity().unregisterReceiver(formUpdateReceiver);
            formUpdateReceiver = null;
        }

        if (messageDialogReceiver != null) {
            getActivity().unregisterReceiver(messageDialogReceiver);
            messageDialogReceiver = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancels any running load so it cannot post results to a destroyed view; the receivers
        // registered in onCreateView are unregistered in onDestroyView.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        // Only delegates to the superclass; visibility changes cause no extra loading here.
        super.setUserVisibleHint(visible);
    }

    /**
     * Kicks off the form load task
     */
    public void loadForms()
    {
        // A request made while a load is pending or running is dropped, not queued. The running
        // task's result is what gets shown.
        if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loadTask = new LoadFormsTask();
            // onPreExecute runs on the UI thread, loadInBackground on a worker thread, then
            // applyResults back on the UI thread through onPostExecute.
            loadTask.execute((Void)null);
        }
    }

	/**
	 * Finds the two sort buttons and their labels, sets the initial down-arrow and clock icons,
	 * and resets the order to ALPHA_UP, which matches those icons.
	 */
	private void bindSortButtons(View root)
	{
        sortAlphabeticalButton = (RelativeLayout) root.findViewById(R.id.button_sort_forms_alphabetical);
        sortAlphabeticalArrow = (FontAwesomeButton) root.findViewById(R.id.sort_forms_alphabetical_arrow);
		sortAlphabeticalTopText = (TextView) root.findViewById(R.id.sort_forms_alphabetical_top_text);
		sortAlphabeticalBottomText = (TextView) root.findViewById(R.id.sort_forms_alphabetical_bottom_text);

		sortDateButton = (RelativeLayout) root.findViewById(R.id.button_sort_forms_date);
        sortDateArrow = (FontAwesomeButton) root.findViewById(R.id.sort_forms_date_arrow);
        FontAwesomeButton sortDateClock = (FontAwesomeButton) root.findViewById(R.id.sort_forms_date_clock);

        sortAlphabeticalArrow.setIcon("fa-long-arrow-down");
        sortDateArrow.setIcon("fa-long-arrow-down");
        sortDateClock.setIcon("fa-clock-o");

        sortOrder = SortOrder.ALPHA_UP;

        // Both buttons advance the same cycle: ALPHA_UP, ALPHA_DOWN, DATE_UP, DATE_DOWN, then back
        // to ALPHA_UP. Only one button is visible at a time, so a tap in ALPHA_DOWN moves to
        // DATE_UP and swaps the alphabetical button for the date button.
        sortAlphabeticalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortOrder = sortOrder.next();
				updateSortUi();
			}
		});

		sortDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortOrder = sortOrder.next();
				updateSortUi();
			}
		});
	}

	/**
	 * Refreshes visibility first so the button matching the new order is shown, then updates its
	 * arrow and re-sorts displayedForms in place.
	 */
	private void updateSortUi()
	{
		updateControlVisibility();

		if (sortOrder.isAlphabetical()) {
			// Ascending shows a down arrow with the two label texts in their normal slots.
			// Descending shows an up arrow and swaps the texts between the top and bottom views.
			if (sortOrder.isAscending()) {
				sortAlphabeticalArrow.setIcon("fa-long-arrow-down");
				sortAlphabeticalBottomText.setText(R.string.sort_forms_alphabet_bottom_text);
				sortAlphabeticalTopText.setText(R.string.sort_forms_alphabet_top_text);
			} else {
				sortAlphabeticalArrow.setIcon("fa-long-arrow-up");
				sortAlphabeticalBottomText.setText(R.string.sort_forms_alphabet_top_text);
				sortAlphabeticalTopText.setText(R.string.sort_forms_alphabet_bottom_text);
			}

			sortByAlphabet();
		} else {
			if (sortOrder.isAscending()) {
				sortDateArrow.setIcon("fa-long-arrow-down");
			} else {
				sortDateArrow.setIcon("fa-long-arrow-up");
			}

			sortByDate();
		}
	}

    /**
     * The search field depends on allForms, so it stays visible when a query matches nothing and
     * the user can still edit the query. The sort buttons depend on displayedForms.
     */
    private void updateControlVisibility()
    {
        if (allForms == null || allForms.size() < 1) {
            searchField.setVisibility(View.GONE);
        } else {
            searchField.setVisibility(View.VISIBLE);
        }

        if (displayedForms == null || displayedForms.size() < 1) {
			// With nothing displayed, both buttons are hidden. The date button uses INVISIBLE, so
			// it keeps its layout space, while the alphabetical button uses GONE.
			sortAlphabeticalButton.setVisibility(View.GONE);
			sortDateButton.setVisibility(View.INVISIBLE);
        } else {
			if (sortOrder.isAlphabetical()) {
				sortAlphabeticalButton.setVisibility(View.VISIBLE);
				sortDateButton.setVisibility(View.GONE);
			} else {
				sortAlphabeticalButton.setVisibility(View.GONE);
				sortDateButton.setVisibility(View.VISIBLE);
			}
        }
    }

	private void sortByAlphabet()
	{
		// Sorts displayedForms in place. AlphabetComparator reads sortOrder during the sort, so
		// the direction comes from its current value.
		Collections.sort(displayedForms, new AlphabetComparator());
		adapter.notifyDataSetChanged();
	}

	private void sortByDate()
	{
		// Sorts in place by update timestamp, in the direction given by the current sortOrder.
		Collections.sort(displayedForms, new DateComparator());
		adapter.notifyDataSetChanged();
	}

    /**
     * Returns {@code true} if at least one record is selected
     */
    public boolean hasSelection()
    {
        return getSelectedCount() > 0;
    }

    /**
     * Returns {@code true} if any selected record offers a CSV export
     */
    public boolean canExportSelection() {

        boolean canExport = false;

        // Returns true as soon as one selected record's summary definition has a CSV export item.
        // It returns false for an empty selection or when the allow_exports resource flag is off.
        if (selectedForms != null && getResources().getBoolean(R.bool.allow_exports)) {
            for (FormListInstance form: selectedForms) {
                if (form.getFormSummaryDefinition().getExportItem(true, ExportType.CSV_EXPORT) != null) {
                    canExport = true;
                    break;
                }
            }
        }

        return canExport;
    }

    /**
     * Returns a list of selected {@link FormListInstance}'s
     * @return the selected form instances
     */
    public List<FormListInstance> getSelectedForms()
    {
        // Returns the list this fragment itself clears and fills, not a copy.
        return selectedForms;
    }

    /**
     * Returns number of selected {@link FormListInstance}'s
     * @return the count of selected forms
     */
    public int getSelectedCount() {
        // selectedForms is null until onCreateView has run, so the count is 0 then.
        return selectedForms == null ? 0 : selectedForms.size();
    }

    /**
     * Deletes currently selected {@code FormListInstance}'s and returns {@code true} iff successful
     * @return {@code true} iff form deletion was successful
     */
    public boolean deleteSelectedForms()
    {
        // Returns false when nothing is selected or when deleting throws; the exception is logged.
        // On success the list is refreshed by an asynchronous reload, so a true result means the
        // deletion finished, not that the list has been redrawn yet.
        boolean success = false;
		FormManager formManager = new FormManager(getActivity());

        try {
            if (selectedForms != null && !selectedForms.isEmpty()) {
                formManager.deleteForms(selectedForms);
                selectedForms.clear();
                // Unticking select-all keeps the box from showing "all selected" against the
                // reloaded list. If it was ticked, its listener also clears the selection and
                // redraws.
                selectAllBox.setChecked(false);
                loadForms();
                success = true;
            }
        } catch (Exception e) {
            Log.e("FormsOnMobile", "Failed to delete form instances", e);
        }

        return success;
    }

    /**
     * Returns a list of the {@link FormSummaryDefinition}'s associated with the forms of all types
     * which exist in the current inspection box
     * @return the export definitions which exist in this box
     */
    public List<FormSummaryDefinition> getExportableDefinitions()
    {
        // Collects distinct summary definitions from displayedForms in first-seen order, using
        // equals through contains, and keeps only types that support group export. An active
        // search therefore narrows the choice.
        List<FormSummaryDefinition> exportDefinitions = new ArrayList<FormSummaryDefinition>();

        if (displayedForms != null) {
            for (FormListInstance form : displayedForms) {

                FormSummaryDefinition summary = form.getFormSummaryDefinition();
                if (!exportDefinitions.contains(summary) && summary.supportsGroupExport(getActivity())) {
                    exportDefinitions.add(summary);
                }
            }
        }

        return exportDefinitions;
    }

    /**
     * Triggers the group export for the form type identified by {@code summaryDefinition}, or show
     * an error if the export was not successful
     * @param summaryDefinition the definition for which forms will be exported where possible
     */
    public void exportGroup(final FormSummaryDefinition summaryDefinition)
    {
        // Records are matched to the definition by equal form label. Nothing happens when no
        // displayed record matches or when the definition has no export list. Only the first
        // export definition in the list is used.
        String summaryLabel = summaryDefinition.getFormLabel();

        if (displayedForms != null) {
            List<FormListInstance> filtered = new ArrayList<FormListInstance>();
            for (FormListInstance form : displayedForms) {
                if (summaryLabel.equals(form.getFormLabel())) {
                    filtered.add(form);
                }
            }

            if (!filtered.isEmpty()) {
                List<ExportDefinition> exportList = summaryDefinition.getExportList(true, getActivity());
                try {
                    FormInstanceDao dao = new FormInstanceDao(getActivity());
                    // Loads the full form instances for the matched listing entries. Failures here
                    // or while creating the task show the export error dialog.
                    List<FormInstance> filteredFormInstances = dao.getAll(filtered);

                    if (exportList != null && !exportList.isEmpty()) {
                        final ExportDefinition exportDefinition = exportList.get(0);
                        // The wait dialog stays up until one of the task callbacks dismisses it.
                        final WaitDialog waitDialog = WaitDialog.show(getActivity(), R.string.generate_report_prompt);

                        ExportTask task = ExportFactory.create(getActivity(), true, exportDefinition, summaryLabel, filteredFormInstances);
                        task.execute(new ExportTask.ExportCallback()
                        {
                            @Override
                            public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
                                // This callback supplies no form definition to the export task.
                                return null;
                            }

                            @Override
                            public void onSuccess(final List<Uri> result)
                            {
                                final FragmentActivity activityContext = getActivity();
                                waitDialog.dismiss();

                                // Recipients come from the export definition's defaults and fall
                                // back to the app preferences when there are none. Cc and bcc
                                // always come from the preferences, the body is null and the
                                // generated file URIs are attached.
                                String[] emailAddresses = exportDefinition.getDefaultEmailAddresses();
                                if (emailAddresses == null || emailAddresses.length == 0) {
                                    emailAddresses = AppPreferences.getDefaultEmailToRecipients(activityContext);
                                }

                                EmailIntents.send(
                                        activityContext,
                                        emailAddresses,
                                        AppPreferences.getDefaultEmailCcRecipients(activityContext),
                                        AppPreferences.getDefaultEmailBccRecipients(activityContext),
                                        exportDefinition.getExportTitle(getActivity(), summaryDefinition),
                                        null,
                                        result
                                );
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                waitDialog.dismiss();
                                MessageDialog.show(getActivity(), R.string.export_generation_error_message, R.string.general_ok);
                            }
                        });
                    }
                } catch (Exception e) {
                    MessageDialog.show(getActivity(), R.string.export_generation_error_message, R.string.general_ok);
                }
            }
        }
    }

    /**
     * When nothing is displayed, the listener is told there is no selection and select-all is
     * hidden, even if selectedForms still holds items. Otherwise it receives the current
     * selection, or onNoSelection when that is empty.
     */
    private void updateSelectionUi()
    {
        if (displayedForms == null || displayedForms.isEmpty()) {
            if (selectionListener != null) {
                selectionListener.onNoSelection();
            }
            selectAllBox.setVisibility(View.INVISIBLE);
        } else {

            selectAllBox.setVisibility(View.VISIBLE);

            if (selectedForms.isEmpty()) {
                if (selectionListener != null) {
                    selectionListener.onNoSelection();
                }
            } else {
                if (selectionListener != null) {
                    selectionListener.onSelectionUpdated(selectedForms);
                }
            }
        }
    }

    private void updateEmptyView()
    {
        // The message tells an empty box apart from a search with no matches by checking whether
        // the search field has text.
        if (displayedForms == null || displayedForms.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(searchField.getText().toString())) {
                emptyView.setText(R.string.no_records);
            } else {
                emptyView.setText(R.string.no_records_for_search);
            }

        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Background load of the box's records and issue summaries. Results are kept in the task and
     * fields until onPostExecute publishes them on the UI thread.
     */
    private class LoadFormsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Stays null if the read throws before it is assigned, so applyResults keeps the previous
         * lists.
         */
        private List<FormListInstance> loadedForms;

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Before the background work starts, a list from an earlier load is re-sorted with the
			// current order on the UI thread.
			if (displayedForms != null) {
                updateSortUi();
			}
		}

		@Override
        protected void onPostExecute(Void aVoid)
        {
            applyResults(aVoid);
        }

        protected Void loadInBackground(Void... params)
        {
            try {

                FormListInstanceDao db = new FormListInstanceDao(getActivity());
                // This runs on the background thread, so the loaded list is kept in the task and
                // assigned to the fields that the UI thread reads in applyResults.
                List<FormListInstance> loaded = db.getAll(inspectionBox);
                // displayedForms and allForms become the same list object in applyResults, so
                // every later sort of displayedForms also reorders allForms until a search filter
                // replaces displayedForms with a new list.
                Collections.sort(loaded);
                loadedForms = loaded;

                // A new map for each load, so counts from an earlier load do not carry over to the
                // rebuilt rows.
                summariesByFormId = new HashMap<Integer, FormInstanceDao.FormInstanceReportSummary>();

                int warningTotal = 0;
                int errorTotal = 0;
                int criticalTotal = 0;

                // No summaries are queried for the inbox, so reportSummaryCounts is left as it
                // was.
                if (inspectionBox != FormListInstance.InspectionBox.INBOX) {

                    FormManager fm = new FormManager(getActivity());
                    List<FormInstanceDao.FormInstanceReportSummary> summaries = fm.getFormInstanceSummaries(inspectionBox);

                    if (summaries != null) {
                        for (FormInstanceDao.FormInstanceReportSummary summary : summaries) {
                            summariesByFormId.put(
                                    summary.getFormatInstanceId(),
                                    summary
                            );
                            // Totals are summed over every summary. Two records with 1 and 2
                            // critical issues give criticalTotal 3.
                            criticalTotal+= summary.getCriticalCount();
                            errorTotal+= summary.getErrorCount();
                            warningTotal+= summary.getWarningCount();
                        }
                    }

                    reportSummaryCounts = new FormInstanceDao.ReportSummaryCounts(criticalTotal, errorTotal, warningTotal);
                }

            } catch (Exception e) {
                Log.e("FormsOnMobile", "Failed to read form instances", e);
            }

            return null;
        }

        protected void applyResults(Void results)
        {
            // A successful load replaces any search result with the full list, whatever text is in
            // the search field.
            if (loadedForms != null) {
                allForms = loadedForms;
                displayedForms = allForms;
            }

            updateControlVisibility();

            if (displayedForms != null && !displayedForms.isEmpty()) {

                // On the first non-empty load the order is set to ALPHA_UP and the list is sorted
                // by DateComparator. ALPHA_UP counts as ascending, so the records come out by
                // update time, oldest first.
                if (firstLoad) {
                    sortOrder = SortOrder.ALPHA_UP;
                    sortByDate();
					firstLoad = false;
                } else {
                    updateSortUi();
                }
            }

            // The selection is cleared after this first update and reported again, so the listener
            // receives onNoSelection after every load, even when the list is empty.
            updateSelectionUi();
            updateEmptyView();

            if (selectedForms != null) {
                selectedForms.clear();
                updateSelectionUi();
            }

            // Bound after sorting so the adapter shows the final order; setItems also notifies the
            // list view.
            adapter.setItems(displayedForms);

            if (listLoadListener != null) {
                // The count is the full loaded size, not a filtered one, and 0 if no load has
                // succeeded.
                int totalCount = allForms != null ? allForms.size() : 0;
                listLoadListener.onFormsLoaded(inspectionBox, totalCount, reportSummaryCounts);
            }
        }
    }

    /**
     * Serves rows from its own items list instead of ArrayAdapter's storage. After setItems or
     * publishResults, items is the same list object as displayedForms, so in-place sorts show up
     * after notifyDataSetChanged.
     */
    private class FormListAdapter extends ArrayAdapter implements Filterable
    {
        private Context context;
        private List<FormListInstance> items;
        private LayoutInflater inflater;

        public FormListAdapter(Context context)
        {
            // The row layout is passed to the superclass, but getView inflates the rows itself
            // through inflater.
            super(context, R.layout.record_list_row);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(List<FormListInstance> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // 0 before the first setItems, so the list stays empty until data arrives.
            return items != null
                    ? items.size()
                    : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return getInstance(position);
        }

        @Override
        public Filter getFilter()
        {
            // Returns a new Filter on each call. performFiltering runs on a worker thread and
            // publishResults on the UI thread.
            return new Filter()
            {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // The matches are a new list, so from here until the next full reset, sorting
                    // displayedForms no longer reorders allForms.
                    displayedForms = (List<FormListInstance>) results.values;
                    items = displayedForms;
                    notifyDataSetChanged();
                    updateEmptyView();
                    updateSelectionUi();
                    updateControlVisibility();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults results = new FilterResults();

                    // Matching is a case-insensitive substring test on each listing field's
                    // displayable value. A record is added once, at its first matching field. The
                    // query "Abc" becomes "abc" and matches a value "XABCY". Matches keep
                    // allForms' order.
                    List<FormListInstance> matches = new ArrayList<FormListInstance>();
                    String query = constraint.toString().toLowerCase();

                    for (FormListInstance instance : allForms) {
                        for (ListingField field : instance.getFormSummaryDefinition().getListingDefinition().getListingComponents()) {

                            String displayableValue = field.getDisplayableFieldValue(getActivity(), instance);
                            if (displayableValue != null && displayableValue.toLowerCase().contains(query)) {
                                matches.add(instance);
                                break;
                            }
                        }
                    }

                    results.count = matches.size();
                    results.values = matches;
                    return results;
                }
            };
        }

        public FormListInstance getInstance(int index)
        {
            // Returns null when the index is past the end. With 3 items, index 3 gives 3 >= 4,
            // which is false, so the result is null.
            return items != null && items.size() >= index + 1
                    ? items.get(index)
                    : null;
        }

        @SuppressLint("SimpleDateFormat")
		@Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reads items directly; the list view asks only for positions below getCount.
            final FormListInstance instance = items.get(position);
            View row = convertView;

            // Recycled rows keep the state of the record they last showed, which is why every view
            // below is set again for each record.
            if (row == null) {
                row = inflater.inflate(R.layout.record_list_row, parent, false);
            }

            CheckBox selectionBox = (CheckBox) row.findViewById(R.id.selector_checkbox);
            // The listener is replaced before setChecked, so a recycled checkbox reports changes
            // for this record, not the previous one. Since setChecked uses this record's current
            // state, onSelectionChanged finds nothing to change.
            selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSelectionChanged(isChecked, instance);
                }
            });

            boolean isSelected = selectedForms.contains(instance);
            selectionBox.setChecked(isSelected);

            View reportBar = row.findViewById(R.id.report_bar);
            Integer reportColour = instance.getFormSummaryDefinition().getFormColourRGB();
            if (reportColour != null) {
                reportBar.setBackgroundColor(reportColour);
            }

            TextView reportBarText = (TextView) row.findViewById(R.id.report_bar_label);
            String reportBarLabel = instance.getFormSummaryDefinition().getFormAbbreviation();
            if (!TextUtils.isEmpty(reportBarLabel)) {

                // Vertical layout puts a newline between characters: "ABC" becomes "A\nB\nC". The
                // text is set only when the abbreviation is not empty.
                boolean useVerticalLayout = getResources().getBoolean(R.bool.report_bar_vertical_text);
                if (useVerticalLayout) {
                    StringBuilder verticalText = new StringBuilder();
                    for (int i=0; i<reportBarLabel.length()-1; i++) {
                        verticalText.append(reportBarLabel.charAt(i));
                        verticalText.append("\n");
                    }
                    verticalText.append(reportBarLabel.charAt(reportBarLabel.length()-1));
                    reportBarLabel = verticalText.toString();
                }

                reportBarText.setText(reportBarLabel);
            }

            bindTimestamp(row, instance.getUpdateTimestamp());

            ViewGroup rowContainer = (ViewGroup) row.findViewById(R.id.record_list_row_container);
            List<ListingField> listingFields = instance.getFormSummaryDefinition().getListingDefinition().getListingComponents();

            // Up to three listing fields fill the three slots. Extra fields are not shown, and
            // slots without a field are cleared.
            if (listingFields.size() > 0) {

                bindListingField(row, R.id.listing_field_1, instance, listingFields.get(0));

                if (listingFields.size() > 1) {

                    bindListingField(row, R.id.listing_field_2, instance, listingFields.get(1));

                    if (listingFields.size() > 2) {
                        bindListingField(row, R.id.listing_field_3, instance, listingFields.get(2));
                    } else {
                        bindListingField(row, R.id.listing_field_3, instance, null);
                    }

                } else {
                    // Clears slots 2 and 3 when only one field exists.
                    bindListingField(row, R.id.listing_field_2, instance, null);
                    bindListingField(row, R.id.listing_field_3, instance, null);
                }

            } else {
                // With no listing fields all three slots are cleared.
                bindListingField(row, R.id.listing_field_1, instance, null);
                bindListingField(row, R.id.listing_field_2, instance, null);
                bindListingField(row, R.id.listing_field_3, instance, null);
            }

            // The tag carries the record, so the click handler reads it from the clicked view
            // rather than from a captured variable.
            rowContainer.setTag(instance);
            rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (formSelectionListener != null) {
                        FormListInstance instance = (FormListInstance) v.getTag();
                        FormSummaryDefinition definition = instance.getFormSummaryDefinition();
                        formSelectionListener.onFormDefinitionSelected(instance, definition);
                    }
                }
            });

            // Looked up by record id; there is no entry for inbox records or records without a
            // summary.
            FormInstanceDao.FormInstanceReportSummary summary = null;
            if (summariesByFormId != null) {
                summary = summariesByFormId.get(instance.getId());
            }

            ViewGroup reportSummaryContainer = (ViewGroup) row.findViewById(R.id.report_summary_container);
            // The container stays hidden unless at least one count is positive, and each count
            // view is shown only when its count is above 0. Critical 0, error 2 and warning 1 show
            // "2" and "1" only.
            reportSummaryContainer.setVisibility(View.INVISIBLE);

            if (summary != null) {

                TextView criticalView = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_critical);
                TextView errorView = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_error);
                TextView warningView = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_warning);

                criticalView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                warningView.setVisibility(View.INVISIBLE);

                if (summary.getCriticalCount() > 0) {
                    criticalView.setText(String.valueOf(summary.getCriticalCount()));
                    criticalView.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }

                if (summary.getErrorCount() > 0) {
                    errorView.setText(String.valueOf(summary.getErrorCount()));
                    errorView.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }

                if (summary.getWarningCount() > 0) {
                    warningView.setText(String.valueOf(summary.getWarningCount()));
                    warningView.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }
            }

            FormListInstance.InspectionStatus inspectionStatus = instance.getInspectionStatus();
            TextView errorIcon = (TextView) row.findViewById(R.id.record_list_error_icon);

            // Only records in ERROR status show the icon. A tap remembers the record id and opens
            // a retry/cancel dialog. The answer comes back as a broadcast handled by
            // ResetErrorReceiver.
            if (FormListInstance.InspectionStatus.ERROR.equals(inspectionStatus)) {

                errorIcon.setVisibility(View.VISIBLE);
                errorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        pendingErrorFormId = instance.getId();
						MessageDialog.show(
                                getActivity(),
								DIALOG_ID_RESET_ERROR_KEY,
                                R.string.record_error_upload,
								Integer.valueOf(R.string.general_retry),
								Integer.valueOf(R.string.general_cancel)
                        );
					}
				});
            } else {
                errorIcon.setVisibility(View.GONE);
            }

            FormSummaryDefinition summaryDefinition = instance.getFormSummaryDefinition();
            boolean isCloneable = summaryDefinition.isCloneable();
            // The clone and export indicators are set on every row, so recycled rows never keep a
            // stale indicator.
            boolean isExportable = exportsEnabled && summaryDefinition.getExportItem(true, ExportType.CSV_EXPORT) != null;

            row.findViewById(R.id.cloneable_record_indicator).setVisibility(isCloneable ? View.VISIBLE : View.GONE);
            row.findViewById(R.id.exportable_record_indicator).setVisibility(isExportable ? View.VISIBLE : View.GONE);
			return row;
        }

        /**
         * A timestamp from today shows the today label plus the hour format. One later than
         * exactly seven days ago shows the day name. Older ones use the typical format. With now
         * Friday 10:00, Tuesday shows a day name, while Friday of the week before at 09:00 uses
         * the typical format.
         */
        private void bindTimestamp(View row, Date timestamp)
        {
            TextView timestampView = (TextView) row.findViewById(R.id.listing_field_timestamp);

            // Patterns come from string resources and are formatted with a fixed UK locale,
            // whatever the device language.
            SimpleDateFormat hourDateFormat = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_hour), Locale.UK);
            SimpleDateFormat dayNameFormat = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_dayname), Locale.UK);
            SimpleDateFormat typicalDateFormat = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_typical), Locale.UK);

            StringBuilder dateText = new StringBuilder();
            Calendar currentDate = Calendar.getInstance();
            Calendar oneWeekAgoDate = Calendar.getInstance();
            oneWeekAgoDate.add(Calendar.DAY_OF_MONTH, -7);

            if (DateFormatter.isSameDay(timestamp, currentDate.getTime())) {
                dateText.append(context.getString(R.string.form_timestamp_today)).append(" ").append(hourDateFormat.format(timestamp));
            } else {

                // compareTo is positive only when the timestamp is strictly after now minus seven
                // days, at the same time of day.
                int c = timestamp.compareTo(oneWeekAgoDate.getTime());
                if (c > 0) {
                    dateText.append(dayNameFormat.format(timestamp));
                } else {
                    dateText.append(typicalDateFormat.format(timestamp));
                }
            }

            timestampView.setText(dateText.toString());
        }

        private void bindListingField(View row, int textViewId, FormListInstance instance, ListingField field)
        {
            TextView listingField = (TextView) row.findViewById(textViewId);
            // A null field or null value becomes empty text, which clears a recycled slot. Only
            // the first line of a multi-line value is shown.
            String text = field != null ? field.getDisplayableFieldValue(getActivity(), instance) : null;
            text = text != null ? text : "";
            String[] mlText = text.split("\n");
            listingField.setText(mlText[0]);
        }

        /**
         * Acts only on a real change, so a checkbox set to its existing state leaves the selection
         * and the listeners untouched. contains and remove rely on the records' equals.
         */
        private void onSelectionChanged(boolean isSelected, FormListInstance instance)
        {
            if (selectedForms.contains(instance)) {

                if (!isSelected) {
                    selectedForms.remove(instance);
                    updateSelectionUi();
                }

            } else if (isSelected) {
                selectedForms.add(instance);
                updateSelectionUi();
            }
        }
    }

    private class FormUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null) {

                // A bulk update reloads the whole list from the database.
                if ("com.beardedhen.formhatcher.ACTION_FORM_INSTANCES_UPDATED".equals(intent.getAction())) {

                    loadForms();

                } else if ("com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED".equals(intent.getAction())) {

                    // For a new form, the scroll to the top is posted, so it runs after the
                    // current message has been handled. An edit only redraws the rows and does not
                    // reload.
                    boolean isNewForm = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_IS_NEW_FORM", false);
                    if (isNewForm) {

                        recordList.postDelayed(
                                new Runnable() { public void run() {recordList.smoothScrollToPosition(0);} },
                               0
                        );
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class ResetErrorReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only when the dismissed dialog is this fragment's reset-error dialog and was
            // confirmed. It then resets the stored record's upload failure count and reloads; SQL
            // errors are logged.
            String dialogId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID");
            boolean success = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", false);

            if (DIALOG_ID_RESET_ERROR_KEY.equals(dialogId) && success) {

                FormInstanceDao db = new FormInstanceDao(getActivity());

                try {
                    db.resetUploadFailureCount(pendingErrorFormId);
                    loadForms();
                } catch (SQLException e) {
                    Log.e("FormsOnMobile", "Failed to reset form upload count", e);
                }
            }
        }
    }

    /**
     * Compares update timestamps: oldest first when sortOrder is ascending, newest first
     * otherwise.
     */
    private class DateComparator implements Comparator
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByDate((FormListInstance) lhs, (FormListInstance) rhs);
        }

        public int compareByDate(FormListInstance lhs, FormListInstance rhs)
        {
            Date lhsUpdated = lhs.getUpdateTimestamp();
            Date rhsUpdated = rhs.getUpdateTimestamp();

			return sortOrder.isAscending()
					? lhsUpdated.compareTo(rhsUpdated)
					: rhsUpdated.compareTo(lhsUpdated);
        }
    }

    /**
     * Orders by form abbreviation using String.compareTo, which is case-sensitive and follows
     * character codes. Ties are broken newest first in both directions: two "AB" records from
     * Monday and Tuesday put Tuesday first under both ALPHA_UP and ALPHA_DOWN.
     */
    private class AlphabetComparator implements Comparator
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByAbbreviation((FormListInstance) lhs, (FormListInstance) rhs);
        }

        public int compareByAbbreviation(FormListInstance lhs, FormListInstance rhs)
        {
            String lhsLabel = lhs.getFormSummaryDefinition().getFormAbbreviation();
            String rhsLabel = rhs.getFormSummaryDefinition().getFormAbbreviation();

            int comparison = sortOrder.isAscending()
                    ? lhsLabel.compareTo(rhsLabel)
                    : rhsLabel.compareTo(lhsLabel);

            if (comparison == 0) {

                Date lhsUpdated = lhs.getUpdateTimestamp();
                Date rhsUpdated = rhs.getUpdateTimestamp();

                return rhsUpdated.compareTo(lhsUpdated);
            }

            return comparison;
        }
    }

    /**
     * Declaration order defines the cycle the sort buttons step through, so reordering the
     * constants changes what each tap selects.
     */
    private static enum SortOrder
    {
		ALPHA_UP,
        ALPHA_DOWN,
        DATE_UP,
        DATE_DOWN;

		public boolean isAlphabetical() {
			return this == ALPHA_UP || this == ALPHA_DOWN;
		}

        public SortOrder next()
        {
            // Wraps at the end: DATE_DOWN has ordinal 3, which equals values().length - 1, so
            // next() returns ALPHA_UP.
            return ordinal() < values().length - 1
                    ? values()[ordinal() + 1]
                    : ALPHA_UP;
        }

        public boolean isAscending() {
            return this == ALPHA_UP || this == DATE_UP;
        }
    }
}
