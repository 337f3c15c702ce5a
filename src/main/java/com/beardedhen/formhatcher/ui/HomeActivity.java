/*
 * Home screen that shows form lists as tabs in a ViewPager and sends menu actions (export, delete,
 * clone, sync, login, unlock) to the fragment on the current page. onCreate adds the tabs in order
 * and records each tab's index only when that tab is added, so an absent tab keeps -1. The pager
 * adapter maps those indexes to fragments, which are later found again by the tag
 * FragmentPagerAdapter gives them. Listener callbacks from fragments and dialogs enable or disable
 * settings items. The activity also sets up in-app billing, a Dropbox session and upload service
 * when saving to Dropbox is on, and runs cloning on a background AsyncTask.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.billing.inapp.util.BillingHelper;
import com.billing.inapp.util.BillingResult;
import com.billing.inapp.util.LiteProduct;
import com.billing.inapp.util.Purchase;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.lite.PurchaseState;
import com.beardedhen.formhatcher.lite.dropbox.DropboxSessions;
import com.beardedhen.formhatcher.lite.dropbox.DropboxUploadService;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.FormDefinitionException;
import com.beardedhen.formhatcher.ui.dialog.CloneFormDialogs;
import com.beardedhen.formhatcher.ui.dialog.LoginDialog;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.dialog.SyncDialog;
import com.beardedhen.formhatcher.ui.dialog.UnlockDialog;
import com.beardedhen.formhatcher.ui.dialog.WaitDialog;
import com.beardedhen.formhatcher.ui.widgets.HomeTabButton;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.formsonmobile.lite.custom.R;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity
	extends BaseActivity
	implements
		BillingHelper.PurchaseListener,
		CloneFormDialogs.CloneFormListener,
		UnlockDialog.UnlockDialogListener,
		LoginDialog.LoginDialogListener,
		MessageDialog.MessageListener,
		FormCountListener,
		FormDefinitionListener,
		FormListFragment.ListLoadListener,
		FormListFragment.SelectionListener,
		SettingsManager.SettingsListener

{
    /**
     * Dialog tags; onPositiveClick compares the tag a dialog returns against these to choose the
     * follow-up action.
     */
    private static final String FORM_READ_EMPTY_DIALOG_ID = "DIALOG_ID_FORM_READ_EMPTY";
    private static final String DELETE_RECORDS_DIALOG_ID = "DIALOG_ID_DELETE_RECORDS";
    private static final String SYNC_OPTION_LISTS_DIALOG_ID = "DIALOG_ID_SYNC_OPTION_LISTS";

	/// Custom forms locked dialog tag.
	public static final String CUSTOM_FORMS_LOCKED_DIALOG_ID = "DIALOG_ID_CUSTOM_FORMS_LOCKED";

    private static final String FORM_READ_ERROR_DIALOG_ID = "DIALOG_ID_FORM_READ_ERROR";

	/**
	 * Request codes that onActivityResult switches on, so each must be distinct.
	 */
	private static final int REQUEST_EDIT_FORM = 1;
	private static final int REQUEST_IN_APP_BILLING = 2;
	private static final int REQUEST_HELP = 3;

	/// Helper for handling in-app billing.
	private BillingHelper billingClient;

	/**
	 * Built once in the static block and passed to the superclass by every constructor call, so
	 * all instances share this one config.
	 */
	private static SettingsManager.SettingsConfig defaultSettingsConfig;
	static
	{
		defaultSettingsConfig = new SettingsManager.SettingsConfig();
		defaultSettingsConfig.showMenuButton = true;
		defaultSettingsConfig.showBackButton = false;
		defaultSettingsConfig.showTitle = true;
		defaultSettingsConfig.showSendButton = true;
		defaultSettingsConfig.showDeleteButton = true;
		defaultSettingsConfig.showCloneButton = true;
		defaultSettingsConfig.showSetupButton = true;
		defaultSettingsConfig.showSyncButton = true;
	}

	private List<HomeTabButton> tabButtons;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Index of the page shown; set only by the page listener and 0 until that listener first
	 * fires.
	 */
	private int currentPage;

	private HomeTabButton newFormTab;
	private HomeTabButton inboxTab;
	private HomeTabButton draftTab;
	private HomeTabButton outboxTab;

	/**
	 * Counts the tabs added so far; addTab uses it as the next tab's index, and the pager adapter
	 * reports it as its page count.
	 */
	private int tabCount;

	/**
	 * -1 means the tab was never added. In onCreate only the inbox tab is conditional, so only
	 * inboxTabIndex can stay -1.
	 */
	public int newFormTabIndex = -1;
	public int inboxTabIndex = -1;
	public int draftTabIndex = -1;
	public int outboxTabIndex = -1;

	/**
	 * At most one clone runs at a time; onCloneConfirmed ignores requests while this task has not
	 * finished.
	 */
	private CloneFormTask cloneTask;

    /**
     * Created only by setupDropbox while the save-to-Dropbox preference is on; dropboxLinked
     * records that preference as read at the last setup.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    private boolean dropboxLinked;

	public HomeActivity()
	{
		super(defaultSettingsConfig);
	}

	/**
	 * Called on activity creation.
	 *
	 * @param savedInstanceState - instance state bundle which be present on restart after destruction
	 *                           (screen orientation change) etc
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		// The data is cleared from the Intent before it is handled, so a later onCreate that reads
		// the same Intent does not import the definition a second time.
		Uri intentUri = getIntent().getData();
		if (intentUri != null)
		{
			getIntent().setData(null);
			handleIntentUri(intentUri);
		}

		if (savedInstanceState != null)
		{
			//Reload definitions
			InputHoundApplication.getFormManager().loadSummaries(false);
		}

		if (customer != null && customer.isTestApp())
		{
			((ViewGroup) findViewById(R.id.header)).setBackgroundResource(R.color.indicator_green);
		}

		// Order matters: each index is read from tabCount before addTab increments it. With an
		// inbox the indexes are new 0, inbox 1, draft 2, outbox 3; without one they are new 0,
		// draft 1, outbox 2, and inboxTabIndex stays -1.
		tabCount = 0;
		tabButtons = new ArrayList<>();

		newFormTabIndex = tabCount;
		newFormTab = (HomeTabButton) findViewById(R.id.home_tab_new_form);
		addTab(newFormTab);

		if (customer != null && customer.hasServerConnection())
		{
			inboxTabIndex = tabCount;
			inboxTab = (HomeTabButton) findViewById(R.id.home_tab_inbox);
			addTab(inboxTab);
			hasInboxTab = true;
		}

		draftTabIndex = tabCount;
		draftTab = (HomeTabButton) findViewById(R.id.home_tab_draft);
		addTab(draftTab);

		outboxTabIndex = tabCount;
		outboxTab = (HomeTabButton) findViewById(R.id.home_tab_outbox);
		addTab(outboxTab);

		// Each custom name is also stored as the tab's tag, because onFormsLoaded() builds the
		// label text from the tag plus the count. The inbox name is skipped when no inbox tab was
		// added, in which case inboxTab is null.
		if (customer != null)
		{
			if (inboxTab != null && !TextUtils.isEmpty(customer.getInboxTabName()))
			{
				inboxTab.setText(customer.getInboxTabName());
				inboxTab.setTag(customer.getInboxTabName());
			}
			if (!TextUtils.isEmpty(customer.getDraftTabName()))
			{
				draftTab.setText(customer.getDraftTabName());
				draftTab.setTag(customer.getDraftTabName());
			}
			if (!TextUtils.isEmpty(customer.getOutboxTabName()))
			{
				outboxTab.setText(customer.getOutboxTabName());
				outboxTab.setTag(customer.getOutboxTabName());
			}
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// A limit equal to the tab count keeps every page's fragment alive, so getFragmentAt can
		// still find off-screen tabs by tag.
		viewPager.setOffscreenPageLimit(tabCount);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		// Shown only when the customer has a server connection and no authentication token is
		// stored; a positive answer leads to onLoginRequested through onPositiveClick.
		if (customer.hasServerConnection() && TextUtils.isEmpty(AppPreferences.getAuthenticationToken(this)))
		{
			// Offer the user to log in so that the option lists can be synced.
			MessageDialog.show(this, SYNC_OPTION_LISTS_DIALOG_ID,
				R.string.sync_option_list_message, R.string.general_login, R.string.general_cancel);
		}

		// Billing is set up only when there are products. The purchase menu item is enabled only
		// after setup reports success; a failure is just logged.
		if (InAppBilling.hasProducts(this))
		{
			billingClient = new BillingHelper(this, InAppBilling.getLiteApiKey(this));
			billingClient.startSetup(new BillingHelper.SetupListener()
			{
				@Override
				public void onSetupFinished(BillingResult result)
				{
					if (!result.isSuccess())
						Log.d("FormsOnMobile", "Problem setting up In-app Billing: " + result);
					else
						settingsManager.setEnabled(SettingsManager.SettingItem.IN_APP_PURCHASE, true);
				}
			});
		}

		dropboxLinked = AppPreferences.isSaveToDropboxWhenCompleted(this);
		if (dropboxLinked) setupDropbox();
	}

    /**
     * Reads the preference again, so a call from onResume sees its current value. If the session
     * is not linked, OAuth2 starts and leaves the app, and onResume finishes the authentication
     * when the user returns.
     */
    private void setupDropbox()
    {
        dropboxLinked = AppPreferences.isSaveToDropboxWhenCompleted(this);
        if (dropboxLinked)
        {
            AndroidAuthSession session = DropboxSessions.createSession(this);
            dropboxApi = new DropboxAPI<>(session);

            if (!session.isLinked())
                dropboxApi.getSession().startOAuth2Authentication(this);
        }
    }

    /**
     * Runs after the Dropbox authentication screen returns. When authentication succeeded, the
     * session is finished and saved so later runs start linked.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (dropboxLinked)
        {
            AndroidAuthSession session = dropboxApi.getSession();
            Log.i("FormsOnMobile", "Linked: " + String.valueOf(session.isLinked()));
            if (session.authenticationSuccessful())
            {
                session.finishAuthentication();
                DropboxSessions.saveSession(this, session);
            }
            else
            {
                Log.e("FormsOnMobile", "Dropbox Authorisation failed");
            }
        }

        // Covers the preference being switched on while the activity was paused: dropboxLinked is
        // still false, so the session is set up now.
        if (!dropboxLinked && AppPreferences.isSaveToDropboxWhenCompleted(this))
            setupDropbox();

        // The upload service is started again on every resume while Dropbox is linked.
        if (dropboxLinked)
            startService(new Intent(this, DropboxUploadService.class));
    }

	/**
	 * Selects the initial tab: the inbox when form instances exist and the inbox tab is shown, the
	 * new form tab when there are no form instances but forms are available, otherwise the draft tab.
	 */
	private void selectInitialTab()
	{
		// Start on draft, unless there are form instances, in which case it will be inbox.
		boolean preferInbox = false;

		// Any stored entry counts as having instances; a database error leaves preferInbox false,
		// so the tab is chosen as if there were none.
		FormInstanceDao formInstanceDao = new FormInstanceDao(this);
		try
		{
			preferInbox = (formInstanceDao.getFirstEntry() != null);
		}
		catch (SQLException e)
		{
			Log.e("FormsOnMobile", "Unable to read form instances", e);
		}

		// Draft is the fallback. If instances exist but there is no inbox tab, the choice stays
		// draft; if there are no instances and no forms, it also stays draft.
		int initialTabIndex = draftTabIndex;

		if (preferInbox)
		{
			if (hasInboxTab)
			{
				initialTabIndex = inboxTabIndex;
			}
		}
		else
		{
			// There aren't any form instances to view, let's encourage the user to use the new
			// forms tab.
			if (hasForms)
			{
				// We have forms to offer the user.
				initialTabIndex = newFormTabIndex;
			}
		}

		selectTab(initialTabIndex);
	}

	/**
	 * Handles a {@link Uri} passed to this Activity via the Intent system.
	 *
	 * @param uri - the Uri to handle
	 */
	private void handleIntentUri(Uri uri)
	{
		// Passes the application context rather than the activity to the form manager's import.
		InputHoundApplication.getFormManager().importDefinitionFromUri(uri, getApplicationContext());
	}

	/**
	 * Called when the Activity's onCreate() method has completed.
	 *
	 * @param savedInstanceState - Bundle containing instance state, or null
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Delete is always visible; whether it is enabled follows the selection, set in selectTab
		// and the selection callbacks.
		settingsManager.setVisible(SettingsManager.SettingItem.DELETE, true);

		settingsManager.setVisible(SettingsManager.SettingItem.SEND, false);
		settingsManager.setEnabled(SettingsManager.SettingItem.SEND, false);

		if (customer != null)
		{
			boolean allowExports = getResources().getBoolean(R.bool.allow_exports);

			boolean usingFreeEdition = InAppBilling.hasProducts(this);

			// Hide the sync button for the free version of the app.
			boolean showSyncButton = (customer.hasServerConnection() && !usingFreeEdition);

			boolean enableClone = InputHoundApplication.getFormManager().hasCloneableForm();

			settingsManager.setEnabled(SettingsManager.SettingItem.SYNC, showSyncButton);
			settingsManager.setVisible(SettingsManager.SettingItem.SYNC, showSyncButton);
			settingsManager.setVisible(SettingsManager.SettingItem.SEND, !showSyncButton && allowExports);
			settingsManager.setEnabled(SettingsManager.SettingItem.SEND, !showSyncButton && allowExports);
			settingsManager.setVisible(SettingsManager.SettingItem.SETUP, customer.showMenu());
			settingsManager.setEnabled(SettingsManager.SettingItem.SETUP, customer.showMenu());
			settingsManager.setVisible(SettingsManager.SettingItem.IN_APP_PURCHASE, usingFreeEdition);
			settingsManager.setVisible(SettingsManager.SettingItem.CLONE_FORM, enableClone);
		}

		// Runs here, after the tabs, pager and settings items exist, because selectTab reads
		// fragments and updates settings items.
		selectInitialTab();

		// The quick-start help opens when the user asked for it at startup or setup is not
		// initialised; its result comes back under REQUEST_HELP and can open the setup screen.
		if (AppPreferences.isShowHelpOnStartup(this) || getSetupStatus() != SetupStatus.INITIALISED)
		{
			slidingMenu.showContent();
			Intent helpActivity = new Intent(this, HelpActivity.class);
			helpActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			helpActivity.putExtra("com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START", true);
			startActivityForResult(helpActivity, REQUEST_HELP);
		}
	}

	/**
	 * Called when activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running clone so it does not finish against a destroyed activity.
		if (cloneTask != null) cloneTask.cancel(true);
		if (billingClient != null)
		{
			billingClient.dispose();
			billingClient = null;
		}
	}

	private FormListFragment getDraftFragment()
	{
		return getFragmentAt(draftTabIndex);
	}

	private FormListFragment getCurrentFragment()
	{
		return getFragmentAt(currentPage);
	}

	/**
	 * Returns null when no fragment has that tag yet or when the fragment is not a
	 * FormListFragment. The tag follows FragmentPagerAdapter's pattern, for example
	 * "android:switcher:" plus the pager id plus ":2" for index 2.
	 */
	private FormListFragment getFragmentAt(int fragmentIndex)
	{
		// The ViewPager does not keep a reference to the fragments it creates; we must manually build
		// their tag identifiers and obtain references to the fragments using the FragmentManager. Here
		// we use the index of the ViewPager tab to determine the tag for the fragments that tab is
		// presenting to the user.
		String tag = "android:switcher:" + R.id.view_pager + ":" + fragmentIndex;

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		return (fragment != null && fragment instanceof FormListFragment) ? (FormListFragment) fragment : null;
	}

	/**
	 * Adds a new tab to home screen, appending it to the end of the tab list.
	 *
	 * @param tabButton - button that will act as the tab
	 */
	private void addTab(final HomeTabButton tabButton)
	{
		// Copy the tabCount variable and increment the original. This allows us to create a final
		// position variable which will be captured by the anonymous onClick() method.
		final int position = tabCount;
		// The position captured by the click listener equals the tab's index in tabButtons, which
		// is what selectTab indexes.
		tabButtons.add(tabButton);
		tabButton.setVisibility(View.VISIBLE);
		tabButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectTab(position);
			}
		});
		tabCount++;
	}

	/**
	 * Selects the tab to be active, and unselects any other active tabs.
	 *
	 * @param position -  the tab's position in the tab list
	 */
	private void selectTab(int position)
	{
		// unselect all tabs
		for (HomeTabButton tabButton : tabButtons)
		{
			tabButton.setSelected(false);
		}

		// now tell the tab to be selected
		tabButtons.get(position).setSelected(true);
		viewPager.setCurrentItem(position, false);

		if (position == newFormTabIndex)
		{
			// The new form tab shows a list of the user's forms. Deletion/exporting is not available.
			settingsManager.setEnabled(SettingsManager.SettingItem.DELETE, false);
			settingsManager.setEnabled(SettingsManager.SettingItem.SEND, false);
		}
		else
		{
			// Enable deletion/exporting according to the current fragment's selection.
			FormListFragment fragment = getCurrentFragment();
			if (fragment != null)
			{
				boolean hasSelection = fragment.hasSelection();
				settingsManager.setEnabled(SettingsManager.SettingItem.DELETE, hasSelection);

				boolean canExportSelection = fragment.canExportSelection();
				settingsManager.setEnabled(SettingsManager.SettingItem.SEND, canExportSelection);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// MENU ICONS METHODS

	@Override
	public void onExportRequested()
	{
		// This assumes the current page holds a FormListFragment; the result comes back null or
		// empty when nothing exportable is selected.
		List<FormSummaryDefinition> selectedGroups = getCurrentFragment().getExportableDefinitions();

		if (selectedGroups == null || selectedGroups.isEmpty())
		{
			MessageDialog.show(this, R.string.export_no_records, R.string.general_ok);
		}
		else
		{
			boolean allowExports = true;

			// Check the user has purchased the edition that allows export:
			if (InAppBilling.hasProducts(this) && InAppBilling.isCsvExportLocked(this))
			{
				MessageDialog.show(this, R.string.export_purchase_required_for_csv_export, R.string.general_ok);
				allowExports = false;
			}

			if (allowExports)
			{
				// Each selected group is exported separately through the current fragment.
				for (FormSummaryDefinition groupDefinition : selectedGroups)
				{
					FormListFragment currentFragment = getCurrentFragment();
					currentFragment.exportGroup(groupDefinition);
				}
			}
		}
	}

	@Override
	public void onPrintRequested()
	{
		// Put printing functionality here.
	}

	@Override
	public void onDeleteRequested()
	{
		if (getCurrentFragment() != null)
		{
			int selectionCount = getCurrentFragment().getSelectedCount();

			// The plural prompt is filled with the selection count; deletion happens only when the
			// dialog's positive button returns DELETE_RECORDS_DIALOG_ID.
			String deleteQuestion = getResources().getQuantityString(R.plurals.list_delete_confirmation_prompt, selectionCount, selectionCount);

			MessageDialog.show(this,
				DELETE_RECORDS_DIALOG_ID,
				deleteQuestion,
				R.string.general_delete,
				R.string.general_cancel);
		}
	}

	@Override
	public void onSendRequested()
	{
		// Put sending functionality here.
	}

	@Override
	public void onLoginRequested()
	{
		LoginDialog.show(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// DIALOG CONFIRMATION LISTENER

	@Override
	public void onPositiveClick(String tag)
	{
		super.onPositiveClick(tag);

		// A failed or empty form read closes the home screen.
		if (FORM_READ_EMPTY_DIALOG_ID.equals(tag) || FORM_READ_ERROR_DIALOG_ID.equals(tag))
		{
			finish();
		}
		else if (DELETE_RECORDS_DIALOG_ID.equals(tag))
		{
			FormListFragment currentFragment = getCurrentFragment();
			// An error dialog is shown only when deletion was attempted and reported failure.
			if (currentFragment != null && !currentFragment.deleteSelectedForms())
			{
				MessageDialog.show(this, R.string.list_delete_error, R.string.general_close);
			}
		}
		else if (SYNC_OPTION_LISTS_DIALOG_ID.equals(tag))
		{
			onLoginRequested();
		}
		else if (CUSTOM_FORMS_LOCKED_DIALOG_ID.equals(tag))
		{
			onCustomFormsRequested();
		}
	}

	@Override
	public void onNegativeClick(String tag)
	{
		super.onNegativeClick(tag);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// FORM LIST SELECTION LISTENER

	@Override
	public void onSelectionUpdated(List<FormListInstance> selection)
	{
		// Delete is enabled on every selection update; onNoSelection handles the cleared case.
		settingsManager.setEnabled(SettingsManager.SettingItem.DELETE, true);

		boolean enableClone = false;
		// Cloning needs exactly one selected instance whose definition is cloneable.
		if (selection.size() == 1)
		{
			final FormListInstance instance = selection.get(0);
			enableClone = instance.getFormSummaryDefinition().isCloneable();
		}

		settingsManager.setEnabled(SettingsManager.SettingItem.CLONE_FORM, enableClone);

		boolean allowExports = getResources().getBoolean(R.bool.allow_exports);

		if (allowExports)
		{
			// Send is enabled when any selected instance has a CSV export item. For example, with
			// A (no CSV) and B (CSV) the flag becomes false at A and true at B. With an empty
			// selection the loop never runs and the flag keeps the resource value.
			for (FormListInstance thisInstance : selection)
			{
				if (thisInstance.getFormSummaryDefinition().getExportItem(true, ExportType.CSV_EXPORT) != null)
				{
					allowExports = true;
					break;
				}

				// no CSV export found among the forms checked so far:
				allowExports = false;
			}
		}

		settingsManager.setEnabled(SettingsManager.SettingItem.SEND, allowExports);
	}

	@Override
	public void onNoSelection()
	{
		settingsManager.setEnabled(SettingsManager.SettingItem.DELETE, false);
		settingsManager.setEnabled(SettingsManager.SettingItem.CLONE_FORM, false);
		settingsManager.setEnabled(SettingsManager.SettingItem.SEND, false);
	}

	@Override
	public void onFormDefinitionSelected(FormListInstance instance, FormSummaryDefinition definition)
	{
		if (definition != null)
		{
			String appUser = AppPreferences.getCurrentUsername(this);
			// Creating or opening a form needs a signed-in user unless the definition allows
			// creation without one.
			if (TextUtils.isEmpty(appUser) && !definition.isCreationAllowedWithoutBeingSignedIn())
			{
				MessageDialog.show(this,
					R.string.current_user_required_for_form,
					R.string.general_ok);
			}
			else
			{
				Intent editIntent;
				// Definitions with tabs open in the tabbed editor; all others open in the plain
				// editor.
				if (definition.hasTabs())
					editIntent = new Intent(this, EditTabbedActivity.class);
				else
					editIntent = new Intent(this, EditActivity.class);

				// Without an instance, no instance id is sent and the editor gets only the form
				// label.
				if (instance != null)
					editIntent.putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_INSTANCE_ID", instance.getId());

				editIntent.putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL", definition.getFormLabel());
				startActivityForResult(editIntent, REQUEST_EDIT_FORM);
			}
		}
		else
		{
			Log.e("FormsOnMobile", "No form definition for selected form.");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// FORM COUNT LISTENER

	@Override
	public void onFormsLoaded(FormListInstance.InspectionBox inspectionBox, final int formCount, FormInstanceDao.ReportSummaryCounts reportCountSummary)
	{
		if (inspectionBox != null)
		{
			HomeTabButton tabButton = null;
			// Maps the box to its tab button; INBOX gives null when no inbox tab exists, and the
			// update is skipped.
			switch (inspectionBox)
			{
				case INBOX:
					tabButton = inboxTab;
				break;

				case DRAFT:
					tabButton = draftTab;
				break;

				case OUTBOX:
					tabButton = outboxTab;
				break;
			}

			if (tabButton != null)
			{
				// the count goes on a second line where tab labels are shown on two lines
				boolean multilineLabel = getResources().getBoolean(R.bool.display_tab_on_two_lines);
				// The tag holds the base label without a count, so repeated updates do not stack
				// counts. For example, tag "Draft" with 3 forms becomes "Draft (3)", or "Draft"
				// and "(3)" on two lines.
				String tag = (String) tabButton.getTag();
				if (multilineLabel)
				{
					tabButton.setText(tag + "\n(" + formCount + ")");
				}
				else
				{
					tabButton.setText(tag + " (" + formCount + ")");
				}

				if (reportCountSummary != null)
				{
					tabButton.setReportLevels(reportCountSummary);
				}

			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// LOGIN DIALOG LISTENER

	@Override
	public void onLoginSucceeded()
	{
		SyncDialog.show(this);
	}

	@Override
	public void onLoginDismissed()
	{
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// ACTIVITY RESULTS

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_EDIT_FORM:
			{
				// the edit screen answers its "sync option lists" prompt with result code 30
				if (resultCode == EditBaseActivity.syncOptionListsResultCode)
				{
					// The login dialog is opened 500 ms later, posted on the pager, rather than
					// during the result callback.
					viewPager.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// show the login dialog half a second later:
							onLoginRequested();
						}
					}, 500L);
				}
				else if (resultCode == Activity.RESULT_OK && data != null)
				{
					boolean justCreated = data.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_EDIT_FORM_JUST_CREATED", false);
					// A newly created form goes to the new form tab only if the preference asks
					// for it; otherwise a draft save goes to drafts and anything else to the
					// outbox.
					if (justCreated && AppPreferences.isNavigateToComposeTab(this))
					{
						selectTab(newFormTabIndex);
					}
					else if (data.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_EDIT_FORM_SAVED_AS_DRAFT", false))
					{
						selectTab(draftTabIndex);
					}
					else
					{
						selectTab(outboxTabIndex);
					}
				}
			}
			break;

			case REQUEST_IN_APP_BILLING:
			{
				Log.d("FormsOnMobile", "Returning from In App Billing");

				// pass the purchase onto the billing service for checking
				billingClient.handleActivityResult(requestCode, resultCode, data);

				InAppBilling.checkInventory(this, billingClient, new InAppBilling.InventoryListener()
				{
					@Override
					public void onInventoryChecked(List<LiteProduct> products)
					{
						// After the inventory refresh the form selector is refreshed and the next
						// product still marked as requested is bought, so several requested
						// products are bought one after another.
						if (newFormTabIndex != -1)
						{
							// The pager's own fragment, found by the tag FragmentPagerAdapter gives it.
							NewFormSelectorFragment selectorFragment = (NewFormSelectorFragment) getSupportFragmentManager()
								.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + newFormTabIndex);
							selectorFragment.refresh();

							purchaseNextRequestedProduct();
						}
					}
				});
			}
			break;

			case REQUEST_HELP:
				// Help can ask for the setup screen through a boolean extra; a null result does
				// nothing.
				if (data != null && data.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_SHOW_SETUP", false))
				{
					Intent setupActivity = new Intent(this, SetupActivity.class);
					setupActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(setupActivity);
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// NOT USED

	@Override
	public void onBackRequested()
	{
	}

	@Override
	public void onPdfPreviewRequested()
	{
	}

	/**
	 * hasInboxTab is set in onCreate; hasForms is false until the first onFormCountChanged.
	 */
	private boolean hasInboxTab = false;
	private boolean hasForms = false;

	@Override
	public void onFormCountChanged(int formCount)
	{
		// With zero forms the new form tab is hidden but keeps its index; selectInitialTab then
		// avoids choosing it because hasForms is false.
		hasForms = formCount > 0;
		newFormTab.setVisibility(hasForms ? View.VISIBLE : View.GONE);

		if (newFormTabIndex != -1 && !hasForms)
		{
		}

		selectInitialTab();
	}

	@Override
	public void onCustomFormsRequested()
	{
		// Checks the inventory first so the unlock dialog lists the products it returned.
		InAppBilling.checkInventory(this, billingClient, new InAppBilling.InventoryListener()
		{
			@Override
			public void onInventoryChecked(List<LiteProduct> products)
			{
				UnlockDialog.show(HomeActivity.this, products);
			}
		});
	}

	@Override
	public void onPurchaseFinished(BillingResult result, Purchase info)
	{
		Log.e("FormsOnMobile", "Purchase Finished");
	}

	@Override
	public void onUnlockRequested()
	{
		purchaseNextRequestedProduct();
	}

	/**
	 * Buys only the first product in the REQUESTED state. Its state is reset to NOT_PURCHASED
	 * before the flow is launched, so the next call moves on to the following requested product.
	 */
	private void purchaseNextRequestedProduct()
	{
		// iterate through the products the user could purchase
		for (String lineItem : InAppBilling.getProductIds(this))
		{
			if (AppPreferences.getPurchaseState(this, lineItem) == PurchaseState.REQUESTED)
			{
				Log.i("FormsOnMobile", "Buying: " + lineItem);

				// reset purchase state
				AppPreferences.setPurchaseState(this, lineItem, PurchaseState.NOT_PURCHASED);

				// Subscription products use the subscription flow; all others use the one-time
				// purchase flow. Both report back under REQUEST_IN_APP_BILLING.
				if (InAppBilling.isSubscriptionProduct(this, lineItem))
				{
					billingClient.launchSubscriptionFlow(this, lineItem, REQUEST_IN_APP_BILLING, this);
				}
				else
				{
					// launch the in app billing popup
					billingClient.launchPurchaseFlow(this, lineItem, REQUEST_IN_APP_BILLING, this);
				}

				break;
			}
		}
	}

	@Override
	public void onCloneRequested()
	{
		// Fetch the selected form's definition,
		FormListFragment currentFragment = getCurrentFragment();
		List<FormListInstance> selectedForms = (currentFragment != null) ? currentFragment.getSelectedForms() : null;
		// Cloning acts only when exactly one form is selected; the sign-in rule is the same one
		// that applies when opening a form.
		if (selectedForms != null && selectedForms.size() == 1)
		{
			final FormListInstance instance = selectedForms.get(0);
			final String appUser = AppPreferences.getCurrentUsername(this);
			final FormSummaryDefinition summary = instance.getFormSummaryDefinition();
			if (TextUtils.isEmpty(appUser) && !summary.isCreationAllowedWithoutBeingSignedIn())
			{
				MessageDialog.show(this,
					R.string.current_user_required_for_cloning_form,
					R.string.general_ok);
			}
			else
			{
				// The dialog returns the chosen quantity through onCloneConfirmed.
				CloneFormDialogs.show(this);
			}
		}
	}

	@Override
	public void onCloneConfirmed(int quantity)
	{
		// An AsyncTask can be executed only once, so each clone uses a new task; while one is
		// pending or running, further confirmations are ignored.
		if (cloneTask == null || cloneTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			cloneTask = new CloneFormTask();
			cloneTask.setQuantity(quantity);
			cloneTask.execute((Void) null);
		}
	}

	private class TabPagerAdapter
		extends FragmentPagerAdapter
	{
		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Maps a page index to a fragment by comparing it with the recorded tab indexes; -1 never
		 * matches a page index, so absent tabs get no page.
		 */
		@Override
		public Fragment getItem(int idx)
		{
			Fragment fragment = null;

			// Define which fragment should be presented for each tab.
			if (idx == newFormTabIndex)
			{
				fragment = NewFormSelectorFragment.newInstance();
			}
			else if (idx == inboxTabIndex)
			{
				fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.INBOX);
			}
			else if (idx == draftTabIndex)
			{
				fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.DRAFT);
			}
			else if (idx == outboxTabIndex)
			{
				fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.OUTBOX);
			}

			return fragment;
		}

		@Override
		public int getCount()
		{
			return tabCount;
		}
	}

    /**
     * Shows a wait dialog, creates the requested number of child forms from the single selected
     * instance in the background, then reloads the draft list and dismisses the dialog.
     */
    private class CloneFormTask
        extends AsyncTask<Void, Void, Void>
    {

        private WaitDialog progressDialog;
        private int quantity;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Fetch the selected form's definition,
            List<FormListInstance> selectedForms = getCurrentFragment().getSelectedForms();
            if (selectedForms != null && selectedForms.size() == 1)
            {
                final FormListInstance instance = selectedForms.get(0);

                try
                {
                    // The app definition is looked up by the instance's form label. Any of the
                    // three exceptions is logged, and the drafts are still reloaded.
                    AppFormDefinition appDef = InputHoundApplication.getFormManager().getAppDefinition(instance.getFormLabel());
                    InputHoundApplication.getFormManager().createChildForms(HomeActivity.this,
                        instance, appDef, quantity);
                }
                catch (SQLException | FileNotFoundException | FormDefinitionException e)
                {
                    Log.e("FormsOnMobile", "Error getting definition for selected instance.", e);
                }
            }
            else
            {
                Log.e("FormsOnMobile", "Error getting selected instance to clone.");
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = WaitDialog.show(HomeActivity.this, R.string.cloning_form, true);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Reload the drafts after cloning
            if (draftTabIndex != -1)
                getDraftFragment().loadForms();

            if (progressDialog != null)
                progressDialog.dismiss();
        }

        public void setQuantity(int quantity)
        {
            this.quantity = quantity;
        }
    }
}
