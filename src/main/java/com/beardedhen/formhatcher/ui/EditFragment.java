/*
 * Shows one tab of a form instance as rows in a scroll view. The host activity must implement
 * OnRowsUpdated, which supplies the instance and receives the tab's report mask. The rows are
 * built by FormBuilder, either when the activity is created (if the populate argument is set) or
 * when the host calls buildForm. The formBuilt flag and the cached formInstance and formBuilder
 * link the build to later calls: validation, scan results, row option broadcasts and field
 * refreshes. Value changes show a guidance popup, and focus changes hide the soft keyboard.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormFieldList;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.builder.FormBuilder;
import com.beardedhen.formhatcher.form.builder.FormInstanceBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.logging.PerfTimer;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.validation.FormValidator;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.formsonmobile.lite.custom.R;

public class EditFragment extends Fragment
		implements MessageDialog.MessageListener, ComponentFocusListener,
		FormComponentView.ValidationListener, FormComponentView.ValueChangeListener {

	/**
	 * Argument keys read in onCreateView; the tab id picks which tab of the form definition this
	 * fragment shows.
	 */
	public static final String ARG_TAB_ID      = "TagId";
	public static final String ARG_POPULATE_NOW = "PopulateNow";
	/**
	 * Tag of the dialog shown when building fails; onPositiveClick matches it to finish the
	 * activity.
	 */
	private static final String FORM_ERROR_DIALOG_ID = "DIALOG_ID_FORM_ERROR";

	// the container holding all the views used in this fragment
	private ViewGroup rowContainer;
	/**
	 * Anchors the guidance popup, and its scroll position is reset after each build.
	 */
	private ScrollView rowScrollContainer;
	private TextView   guidanceText;
	/**
	 * Non-null only while a popup exists; dismissGuidance sets it back to null, so the next
	 * showGuidance inflates a new one.
	 */
	private PopupWindow guidancePopup;
	/**
	 * Latest guidance from onValueChanged, kept so setGuidanceVisible(true) can show it again
	 * later.
	 */
	private String     pendingGuidance;
	/**
	 * Set when a field loses focus, so the keyboard can be hidden when a writable field next gains
	 * focus.
	 */
	private View       lastFocusedView;
	private String           tabId               = null;
	/**
	 * Stops buildForm from rebuilding unless forced; loadInstance uses it to choose between
	 * filling the instance and refreshing views.
	 */
	private boolean          formBuilt           = false;
	private boolean          populateNow         = false;
	/**
	 * Besides validating, this validator also produces the report mask that getReportMask reports.
	 */
	private FormValidator     formValidator        = new FormValidator();
	/**
	 * Created in onStart and unregistered in onStop.
	 */
	private RowOptionReceiver rowOptionReceiver;
	private OnRowsUpdated     listener;
	private FormInstance      formInstance;
	private PreferenceStore   preferences;
	private FormBuilder       formBuilder;

	/**
	 * Contract for the host activity: it supplies the form instance, receives each tab's report
	 * mask and readiness, is told when a build finishes, and gives the header height used to place
	 * the guidance popup.
	 */
	public interface OnRowsUpdated {
		void updateReportMask(String tabId, int reportMask);
		void onTabNotReady(String tabId);
		FormInstance getFormInstance();
		void onFormBuilt();
		int getHeaderHeight();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Any host that does not implement the callback fails at attach time, so the rest of the
		// fragment can use listener without casting.
		if (activity instanceof OnRowsUpdated) {
			listener = (OnRowsUpdated)activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implemenet EditFragment.OnRowsUpdated");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without arguments, tabId stays null and populateNow stays false.
		Bundle args = getArguments();

		if (args != null) {
			tabId = args.getString(ARG_TAB_ID);
			populateNow = args.getBoolean(ARG_POPULATE_NOW, false);
		}

		View layout = inflater.inflate(R.layout.edit_fragment, container, false);
		rowContainer = (ViewGroup) layout.findViewById(R.id.row_container);
		rowScrollContainer = (ScrollView) layout.findViewById(R.id.row_scroll_container);
		preferences = new PreferenceStore(getActivity());
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When populateNow is false, nothing is built here and the host must call buildForm later.
		if (populateNow) {
			try {
				buildForm(false);
			} catch (Exception e) {
				// A build failure is logged and shown as a dialog whose positive button closes the
				// activity.
				AnalyticsLogger.logError(getActivity(), AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_PARSE,
						"Failed to build form instance", e);
				Log.e("RecordApp", "Failed to build form instance", e);
				MessageDialog.show(getActivity(), FORM_ERROR_DIALOG_ID,
						R.string.record_error_build_form_instance, R.string.general_close);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver is registered on each call and unregistered in onStop(), so the two calls must
		// stay paired.
		rowOptionReceiver = new RowOptionReceiver();
		getActivity().registerReceiver(rowOptionReceiver,
				new IntentFilter("com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED"));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (rowOptionReceiver != null) {
			getActivity().unregisterReceiver(rowOptionReceiver);
		}
	}

	/**
	 * Asks the host for the instance on each call and stores the answer in formInstance, even when
	 * it is null. Returns null, with a log entry, if there is no listener or the host has no
	 * instance yet.
	 */
	private FormInstance loadFormInstance() {

		FormInstance instance = null;

		if (listener == null) {
			Log.e("RecordApp", "EditFragment Listener has not been initialised");
		} else {
			formInstance = listener.getFormInstance();

			if (formInstance == null) {
				Log.e("RecordApp", "EditFragment formInstance has not been initialised");
			} else {
				instance = formInstance;
			}
		}

		return instance;
	}

	/**
	 * Builds a form from the current form instance.
	 * @param force rebuild a form even if it has been built before (true) or not (false)
	 * @return {@code true} if the form was built, {@code false otherwise}
	 */
	public boolean buildForm(boolean force) {

		// Clearing the flag makes the block below run again, even after an earlier build.
		if (force) {
			formBuilt = false;
		}

		if (!formBuilt) {

			formInstance = loadFormInstance();

			if (formInstance != null) {
				// Old rows are removed first, so a forced rebuild does not stack new rows under
				// the previous ones.
				rowContainer.removeAllViews();
				PerfTimer.logTime("Start Building ");
				formBuilder = new FormBuilder(getActivity(),
						formInstance, rowContainer, this, this);
				FormTab tab = formInstance.getDefinition().getFormTab(tabId);
				boolean isEditable = formInstance.isEditable();
				formBuilder.build(formInstance, isEditable, tab);
				PerfTimer.logTime("Start End");
				// Publishes the mask the validator computed last, without validating again.
				publishReportMask();
				DensityUtils.resetScrollPosition(rowScrollContainer);
				listener.onFormBuilt();
				// Set only after the host is told, and before the visibility pass below.
				formBuilt = true;
				PerfTimer.logTime("End Tab display ");
				// Runs after the rows exist, so rows that the visibility rules hide are hidden
				// from the start.
				formInstance.getDisplayedFormFieldList().refreshVisibility(rowContainer);
				return true;
			}
		}
		// False when the form was already built and not forced, or when the host had no instance.
		return false;
	}

	public void publishReportMask() {
		int reportMask = getReportMask(false);
		listener.updateReportMask(tabId, reportMask);
	}

	/**
	 * Maps the selected index in the broadcast to a RowEditOption by position: for example, 1
	 * selects values()[1]. A missing extra (-1), an index past the end, a missing dialog id or a
	 * form that is not built yet is ignored.
	 */
	private class RowOptionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dialogId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID");
			int selected = intent.getIntExtra("com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED", -1);

			FormBuilder.RowEditOption[] options = FormBuilder.RowEditOption.values();

			if ((selected >= 0) && (selected < options.length) && (dialogId != null) && (formBuilder != null)) {
				FormBuilder.RowEditOption option = options[selected];
				formBuilder.performRowAction(dialogId, option);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Views are only walked once a build has happened.
		if (formBuilder != null) {
			cleanUpViews(rowContainer);
		}

		dismissGuidance();
		// onValidate checks for a null listener before calling it.
		listener = null;
	}

	/**
	 * Showing reuses the last guidance from onValueChanged; if that is empty, any popup is
	 * dismissed instead.
	 */
	public void setGuidanceVisible(boolean show) {
		if (show) {
			showGuidance(pendingGuidance);
		} else {
			dismissGuidance();
		}
	}

	private void showGuidance(String guidance) {

		// Null or empty guidance dismisses any open popup.
		if (!TextUtils.isEmpty(guidance)) {

			// An open popup is reused: only its text changes and its position stays.
			if (guidancePopup != null) {
				guidanceText.setText(guidance);
			} else {

				// A popup needs the scroll view attached to a window. Without a window token
				// nothing is shown and guidancePopup stays null, so a later call tries again.
				if (rowScrollContainer.getWindowToken() != null) {
					Context context = getActivity();
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.guidance_popup, null, false);
					guidanceText = (TextView) popupView.findViewById(R.id.guidance_text);
					guidanceText.setText(guidance);

					int xMargin = context.getResources().getDimensionPixelSize(R.dimen.guidance_popup_width_margin);
					// Screen width minus the margin: for example, a 1080 px screen with a 40 px
					// margin gives a 1040 px popup.
					int width = DensityUtils.getScreenWidth(context) - xMargin;

					int yMargin = context.getResources().getDimensionPixelSize(R.dimen.guidance_popup_height_margin);
					// The host's header height is used as the vertical offset, plus the margin.
					int top = listener.getHeaderHeight() + yMargin;

					guidancePopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Placed at the top centre of the window, below the host's header.
					guidancePopup.showAtLocation(rowScrollContainer, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, top);

					// to dismiss we must have a clickable view inside the popup
					ViewGroup popupRoot = (ViewGroup) popupView.findViewById(R.id.guidance_container);

					popupRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissGuidance();
						}
					});
				}
			}
		} else {
			dismissGuidance();
		}
	}

	private void dismissGuidance() {
		if (guidancePopup != null) {
			guidancePopup.dismiss();
			guidancePopup = null;
		}
	}

	/**
	 * Delegates to the validator with the current instance and rows; onValidate treats a null
	 * result as the tab not being ready.
	 */
	public View validateTab(boolean isDraft) {
		FragmentActivity context = getActivity();
		return formValidator.validateForm(context, formInstance, rowContainer, isDraft);
	}

	/**
	 * Before the form is built, copies this tab's values from srcFormInstance into the host's
	 * instance: the tab's fields are cleared, then FormInstanceBuilder fills them. After the
	 * build, it only refreshes the shown fields.
	 */
	public void loadInstance(FormInstance srcFormInstance) {

		if (!formBuilt) {

			// Without a tab id there is no tab to copy, so nothing is loaded.
			if (TextUtils.isEmpty(tabId)) {
				Log.e("RecordApp", "Empty tabId for unpopulated edit fragment");
			} else {
				formInstance = loadFormInstance();
				FormTab srcTab = srcFormInstance.getDefinition().getFormTab(tabId);
				formInstance.clearFields(srcTab);
				Activity context = getActivity();
				FormInstanceBuilder builder = new FormInstanceBuilder(context, srcFormInstance);
				builder.build(formInstance, false, srcTab);
			}
		} else {
			refreshFields(formInstance.getFormFieldList());
		}
	}

	/* ComponentFocusListener implementation */
	@Override
	public void onComponentFocusChanged(View field, FormComponent formComp,
										boolean isFocused, boolean isWritable) {

		// Losing focus records the field. When a writable field then gains focus, the keyboard
		// opened for the recorded field is hidden.
		if (!isFocused) {
			lastFocusedView = field;
		} else {
			if ((lastFocusedView != null) && isWritable) {
				hideKeyboard(lastFocusedView);
			}
		}
	}

	private void hideKeyboard(View field) {
		Activity context = getActivity();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(lastFocusedView.getWindowToken(), 0);
		}
	}

	@Override
	public void onRefresh() {
		int reportMask = getReportMask(true);
		listener.updateReportMask(tabId, reportMask);
	}

	@Override
	public void onValueChanged(String guidance) {
		// Stored even while the form is initialising, so setGuidanceVisible can show it later.
		pendingGuidance = guidance;

		// No popup changes happen while the form is being initialised.
		if (!formInstance.isInitialisingForm()) {

			if (!TextUtils.isEmpty(guidance)) {
				// Guidance is shown only when the notifications preference is on, but empty
				// guidance dismisses the popup whatever the preference.
				if (preferences.isShowNotifications()) {
					showGuidance(guidance);
				}
			} else {
				dismissGuidance();
			}
		}
	}

	@Override
	public void onValidate() {

		// Runs a draft validation; a null result makes the host mark this tab as not ready.
		if (validateTab(true) == null) {
			if (listener != null) {
				listener.onTabNotReady(tabId);
			}
		}
	}

	@Override
	public void onFocusRequested(View field) {

		// Each row view carries its component and list index as tags. The list index may be null,
		// and together they give the full data field name that moveToNextField uses to find the
		// next field.
		FormComponent formComp = (FormComponent) field.getTag(R.id.FormComponent);

		if (formComp != null) {
			Long listIndex = (Long) field.getTag(R.id.ListIndex);
			String focusIndicator = formComp.getFullDataFieldName(listIndex);

			if (!TextUtils.isEmpty(focusIndicator)) {
				formBuilder.moveToNextField(focusIndicator);
			}
		}
	}

	/**
	 * The visibility refresh is skipped if no view has been created. For a new form that is being
	 * saved, the auto-increment field's current value is stored in AppPreferences under the form
	 * label and the field name.
	 */
	public void refreshFields(FormFieldList formFields) {
		
		if (rowContainer != null) {
			formFields.refreshVisibility(rowContainer);
		}
		
		if (formInstance.isNew() && formInstance.isSavingForm()) {
			
			FormField autoIncrementField = formInstance.getAutoIncrementField();
			
			if (autoIncrementField != null) {
				String formType = formInstance.getFormLabel();
				String tag = autoIncrementField.getFieldName();
				String value = autoIncrementField.getFieldValue();
				AppPreferences.setFieldAutoIncrement(getActivity(), formType, tag, value);
			}
		}
	}

	/**
	 * Walks the view tree depth-first and sets every FormComponentView's editable state to whether
	 * the instance is saving.
	 */
	private void cleanUpViews(ViewGroup viewGroup) {

		boolean isEditable = formInstance.isSavingForm();

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);

			if (view instanceof FormComponentView) {

				try {
					FormComponentView fComp = (FormComponentView) view;
					fComp.setEditable(isEditable);
				} catch (Exception ex) {
					// A failure on one view is logged, and the walk goes on to the others.
					Log.w("RecordApp", "Failed to clean up view", ex);
				}

			} else if (view instanceof ViewGroup) {
				cleanUpViews((ViewGroup) view);
			}
		}
	}

	/**
	 * With true, validation is run again before reading the mask; with false, the last computed
	 * value is returned.
	 */
	public int getReportMask(boolean revalidate) {
		// With true, the validator's stored mask is refreshed before it is read.
		if (revalidate) {
			validateTab(true);
		}
		return formValidator.getReportMask();
	}

	public void onScanResult(String message) {

		// Scan results that arrive before a build are dropped.
		if (formBuilder != null) {
			formBuilder.parseScanResult(message);
		}
	}

	/**
	 * Same as getReportMask(false): the last computed mask, with no validation.
	 */
	public int currentReportMask() {
		return getReportMask(false);
	}

	public boolean isFormBuilt() {
		return formBuilt;
	}

	@Override
	public void onPositiveClick(String dialogTag) {

		// Only the form error dialog closes the activity; other dialogs are ignored.
		if (FORM_ERROR_DIALOG_ID.equals(dialogTag)) {
			getActivity().finish();
		}
	}

	@Override
	public void onNegativeClick(String dialogTag) {
		// nozzink
	}
}
