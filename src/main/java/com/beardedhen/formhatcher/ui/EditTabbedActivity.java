/*
 * Edits a form split into tabs, each tab an EditFragment managed by the nested TabManager, with an
 * optional wizard mode that steps through the tabs in order. onFormReady finds the header and
 * buttons, applies customer button names, creates one tab per FormTab through buildFormFields and
 * wires the navigation and save buttons. TabManager adds every fragment at the start but shows
 * only the first. It builds each other tab's form when the tab host switches to that tab, and
 * onFormBuilt relays to the tab being built. Validation walks the enabled, built tabs and marks
 * failing tabs on their buttons. When not saving, it shows one required-fields dialog whose close
 * click switches to the first failing tab.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import com.beardedhen.formhatcher.db.FormFieldList;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.widgets.ButtonWithIcons;
import com.beardedhen.formhatcher.ui.widgets.TabButton;
import com.beardedhen.formhatcher.view.ChoiceChangeListener;
import com.formsonmobile.lite.custom.R;

import java.util.LinkedHashMap;
import java.util.List;

public class EditTabbedActivity extends EditBaseActivity implements EditFragment.OnRowsUpdated, ChoiceChangeListener {

    /**
     * Id of the dialog opened by TabManager.showRequiredFieldsDialog; its close click is forwarded
     * to TabManager.
     */
    private static final String SAVE_REQUIRED_DIALOG_ID = "DIALOG_ID_SAVE_REQUIRED_FIELDS";
    /**
     * The close click of the dialog with this id finishes the activity.
     */
    private static final String FORM_ERROR_DIALOG_ID = "DIALOG_ID_FORM_ERROR";

    private ViewGroup header;
    private TabHost tabHost;
    private TabManager tabManager;
    private ButtonWithIcons backButton;
    private ButtonWithIcons draftButton;
    private ButtonWithIcons completeButton;
    /**
     * Set in onFormReady before buildFormFields, which reads it to choose the initial button
     * texts.
     */
    private boolean editable;
    /**
     * True only when the definition has a tab wizard and the instance is either new or already has
     * a stored wizard limit index.
     */
    private boolean wizardMode;
    private List<FormTab> tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_tabs_form);
    }


    /**
     * Sets the button labels for the current tab position. Back reads "back" on the first tab and
     * "previous" with a left icon elsewhere. On an editable form, the last tab offers save-draft
     * with complete visible, and every other tab turns the draft button into "next" and hides
     * complete. A read-only form keeps its draft button unchanged.
     */
    public void updateNavigationButtons() {
        if (tabManager.isFirstTab()) {
            backButton.setText(R.string.general_back);
        } else {
            backButton.setText(R.string.wizard_previous);
            backButton.setTextAndLeftIcon(R.string.wizard_previous, R.string.wizard_previous_icon);
        }

        if (editable) {
            if (tabManager.isLastTab()) {
                draftButton.setText(R.string.form_save_draft);
                completeButton.setVisibility(View.VISIBLE);
            } else {
                draftButton.setTextAndRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
                completeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tabHost = null;
    }

    @Override
    public int getHeaderHeight() {
        return header.getHeight();
    }

    @Override
    public FormInstance getFormInstance() {
        return formInstance;
    }

    @Override
    public void onChoiceChanged() {

        // currentTabInfo is null while no tab has been added, so the refresh is skipped then.
        TabManager.TabInfo tabInfo = tabManager.currentTabInfo();
        if (tabInfo != null) {
            formInstance.getDisplayedFormFieldList().clearFields();
            tabInfo.fragment.refreshFields(formInstance.getDisplayedFormFieldList());
        }
    }

    @Override
    public void updateReportMask(String tab, int reportMask) {
        // tabManager is only created in buildFormFields; reports that arrive before that are
        // dropped.
        if (tabManager != null) {
            tabManager.setTabReportLevels(tab, reportMask);
        }
    }

    @Override
    public void onTabNotReady(String tab) {
        // Validates with saving true, so no dialog is shown. Report levels are applied to the tab
        // buttons only when no built, enabled tab fails.
        if (tabManager.validateAllTabs(true, false)) {
            tabManager.applyAllReportLevels();
        }
    }

    @Override
    protected void collectFormData() {
        tabManager.clearAllTabFields();
    }

    @Override
    protected boolean validateForm(boolean asDraft) {
        // Both flags take asDraft. A draft save validates in draft mode and shows no dialog; a
        // complete save validates fully and shows the dialog for the first failing tab.
        return tabManager.validateAllTabs(asDraft, asDraft);
    }

    @Override
    protected void onEditModeChanged(boolean mode) {
        tabManager.setCurrentTabGuidanceVisible(mode);
    }

    @Override
    protected void onBarcodeScanned(String barcodeDataStr) {
        Log.e("FormsOnMobile", "Scanning on tabs not supportted");
    }

    public void onScanStarted() {
    }

    public void onCancelScan() {
    }

    @Override
    public void onPositiveClick(String dialogId) {
        super.onPositiveClick(dialogId);
        if (FORM_ERROR_DIALOG_ID.equals(dialogId)) {
            finish();
        } else if (SAVE_REQUIRED_DIALOG_ID.equals(dialogId)) {
            // the dialog only answers the activity; the tab manager goes to the tab
            tabManager.onPositiveClick(dialogId);
        }
    }

    @Override
    public void onNegativeClick(String dialogId) {
        super.onNegativeClick(dialogId);
    }

    @Override
    public void onFormBuilt() {
        // As in EditActivity: the baseline takes the values the new tab's views show
        tabManager.refreshBuildingTab(originalInstance.getFormFieldList());
    }

    /**
     * Reads the tabs from the definition, colours the heading, decides wizardMode and adds one tab
     * per FormTab. Only the first tab is created with ARG_POPULATE_NOW true. In wizard mode a tab
     * whose index is greater than the stored limit starts disabled. For example, with a limit of 1
     * and four tabs, tabs 2 and 3 are disabled. A null limit disables none.
     */
    private void buildFormFields() {
        tabs = formInstance.getDefinition().getFormTabs();

        final View heading = findViewById(R.id.form_heading);
        final View headingSeparator = findViewById(R.id.form_heading_separator);

        // formDefinition is a base-class field; the colour is optional and both heading views keep
        // their layout backgrounds when it is null.
        Integer colour = formDefinition.getFormSummaryDefinition().getFormColourRGB();
        if (colour != null) {
            heading.setBackgroundColor(colour);
            headingSeparator.setBackgroundColor(colour);
        }

        wizardMode = ((AppFormDefinition) formInstance.getDefinition()).hasTabWizard()
                && (formInstance.isNew()
                || formInstance.getCurrentWizardLimitIndex() != null);

        // Setup tabs
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup() called before any tab is added.
        this.tabHost.setup();
        this.tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
        Integer wizardLimitIndex = null;
        if (wizardMode) {
            wizardLimitIndex = formInstance.getCurrentWizardLimitIndex();
        }

        for (int i = 0; i < tabs.size(); i++) {
            FormTab tab = tabs.get(i);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.getTabId());
            Bundle args = new Bundle();
            args.putString(EditFragment.ARG_TAB_ID, tab.getTabId());
            args.putBoolean(EditFragment.ARG_POPULATE_NOW, i == 0);
            this.tabManager.addTab(tabSpec, tab.getTabLabel(), i == tabs.size() - 1, args, wizardLimitIndex == null ? false : wizardLimitIndex < i);
        }

        // These are the initial button states. An editable wizard with more than one tab, and any
        // read-only wizard, starts with "next" on the draft button. A single-tab editable wizard,
        // and every non-wizard form, shows the complete button.
        if (wizardMode) {
            if (editable) {
                if (tabs.size() > 1) {
                    draftButton.setTextAndRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
                } else {
                    draftButton.setText(R.string.form_save_draft);
                    completeButton.setVisibility(View.VISIBLE);
                }
            } else {
                draftButton.setTextAndRightIcon(R.string.wizard_next, R.string.wizard_next_icon);
            }
        } else {
            completeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFormReady() {
        header = (ViewGroup) findViewById(R.id.header);
        draftButton = (ButtonWithIcons) findViewById(R.id.save_draft_button);
        completeButton = (ButtonWithIcons) findViewById(R.id.save_complete_button);
        backButton = (ButtonWithIcons) findViewById(R.id.back_button);

        // Draft & outbox button names can be overridden by the customer definition
        if (customerDefinition != null) {
            if (!TextUtils.isEmpty(customerDefinition.getDraftButtonName())) {
                draftButton.setText(customerDefinition.getDraftButtonName());
            }

            if (!TextUtils.isEmpty(customerDefinition.getOutboxButtonName())) {
                completeButton.setText(customerDefinition.getOutboxButtonName());
            }
        }

        // Must be set before buildFormFields, which reads it.
        editable = formInstance.isEditable();

        buildFormFields();

        // Runs after buildFormFields because that method may have made the complete button
        // visible.
        if (!editable) {
            completeButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In wizard mode, back moves to the previous tab without validating; on the first
                // tab, or outside wizard mode, it leaves the activity.
                if (wizardMode && !tabManager.isFirstTab()) {
                    tabManager.goToPreviousTab();
                    updateNavigationButtons();
                } else {
                    onBackPressed();
                }
            }
        });

        draftButton = (ButtonWithIcons) findViewById(R.id.save_draft_button);
        draftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                saveAsDraft = true;
                // Before the last wizard tab, the draft button validates the current tab and moves
                // forward instead of saving. The buttons are relabelled whether or not the move
                // succeeded.
                if (wizardMode && !tabManager.isLastTab()) {
                    tabManager.goToNextTab();
                    updateNavigationButtons();
                } else {
                    saveRecord(true, true);
                }
            }
        });

        completeButton = (ButtonWithIcons) findViewById(R.id.save_complete_button);
        completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveAsDraft = false;
                saveRecord(true, false);
            }
        });

        // Runs after every button has its listener.
        finishFormSetup();
    }

    /**
     * Helper class for managing tabs.
     * <p/>
     * Uses a separate fragment as a tab.
     */
    public static class TabManager implements TabHost.OnTabChangeListener, MessageDialog.MessageListener {

        /**
         * Keyed by tab tag in insertion order, so iteration follows the tab order. That is why the
         * first failing tab in validateAllTabs is the one that gets the dialog.
         */
        private final LinkedHashMap<String, TabInfo> tabInfos;
        private final TabHost tabHost;
        private final EditTabbedActivity activity;
        private final int containerId;
        private LayoutInflater inflater;
        /**
         * Tag of the tab whose fragment is shown; set by the first addTab and changed only in
         * onTabChanged.
         */
        private String currentTabTag;
        // the first tab builds itself at the start, the others when onTabChanged shows them
        private String buildingTabTag;
        /**
         * Tag of the tab whose error opened the required-fields dialog; onPositiveClick switches
         * the tab host to it.
         */
        private String requiredFieldTag;
        /**
         * Reset at the start of each validateAllTabs and set by any failing validateTab.
         */
        private boolean hasInvalidTab;

        /**
         * Creates a new TabManager
         *
         * @param activity    The main Activity
         * @param tabHost     The Tab Host
         * @param containerId The Container Id
         */
        public TabManager(EditTabbedActivity activity, TabHost tabHost, int containerId) {
            this.tabInfos = new LinkedHashMap<String, TabInfo>();
            this.hasInvalidTab = false;
            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = containerId;
            this.tabHost.setOnTabChangedListener(this);
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Adds a tab.
         *
         * @param tabSpec    The specification for the tab
         * @param tabName    The label shown on the tab button
         * @param isLastTab  Whether this is the last tab
         * @param args       A list of optional arguments
         * @param isDisabled Whether the tab starts disabled in wizard mode
         */
        public void addTab(TabHost.TabSpec tabSpec, String tabName, boolean isLastTab, Bundle args, boolean isDisabled) {
            // The tab host only gets an empty view; the real content is the fragment added to
            // containerId.
            tabSpec.setContent(new EmptyTabContentFactory(activity));
            final String tag = tabSpec.getTag();
            TabButton tabButton = (TabButton) inflater.inflate(R.layout.tab_layout, tabHost.getTabWidget(), false);
            tabButton.setText(tabName);
            tabButton.setEnabled(true);
            if (isLastTab) {
                tabButton.hideDivider();
            }
            tabSpec.setIndicator(tabButton);

            TabInfo info = new TabInfo(tag, args, tabButton);

            // Recover the existing fragment, if one exists
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // A fragment restored under this tag is detached, and a new one is always instantiated
            // and added with the same tag.
            info.fragment = (EditFragment) fragmentManager.findFragmentByTag(tag);

            // Take the existing fragment out so the tab starts empty
            if (info.fragment != null && !info.fragment.isDetached()) {
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }

            final FragmentTransaction ft = fragmentManager.beginTransaction();
            info.fragment = (EditFragment) Fragment.instantiate(activity, EditFragment.class.getName(), info.arguments);
            ft.add(containerId, info.fragment, tag);
            // only the first tab's fragment stays visible
            if (tabInfos.size() != 0) {
                ft.hide(info.fragment);
                if (activity.wizardMode && isDisabled) {
                    tabButton.setEnabled(false);
                }
            }
            ft.commit();

            // The map entry and currentTabTag are set before tabHost.addTab. So if the host
            // selects the first tab as it is added and reports it to onTabChanged, the tag already
            // matches and nothing is switched.
            if (tabInfos.size() == 0) {
                // The first tab is always the current tab
                this.currentTabTag = tag;
                this.buildingTabTag = tag;
            }
            tabInfos.put(tag, info);
            this.tabHost.addTab(tabSpec);
        }

        public boolean isFirstTab() {
            return tabHost.getCurrentTab() == 0;
        }

        /**
         * With three tabs, this is true when the host's current index is 2.
         */
        public boolean isLastTab() {
            return tabHost.getCurrentTab() == tabInfos.size() - 1;
        }

        public TabInfo currentTabInfo() {
            return tabInfos.get(currentTabTag);
        }

        /**
         * Triggered tab changed from the tab host.
         *
         * @param tagId Id of the new tab
         */
        @Override
        public void onTabChanged(String tagId) {

            // When a different tab is selected, its form is built first and recorded as the
            // building tab, so onFormBuilt refreshes the right fragment. Then the old fragment is
            // hidden and the new one shown. executePendingTransactions applies that change at
            // once, before the selected button is scrolled into view.
            TabInfo newTab = tabInfos.get(tagId);
            if (!currentTabTag.equals(tagId)) {

                // build the form preparing for display
                buildingTabTag = tagId;
                newTab.fragment.buildForm(false);

                TabInfo oldTab = currentTabInfo();
                oldTab.button.setSelected(false);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(oldTab.fragment);
                ft.show(newTab.fragment);
                ft.commit();
                fragmentManager.executePendingTransactions();
                currentTabTag = newTab.tag;

                newTab = tabInfos.get(newTab.tag);

                newTab.button.setSelected(true);
                HorizontalScrollView scrollView = (HorizontalScrollView) activity.findViewById(R.id.scroll_tabs);
                int tabRight = newTab.button.getRight();
                int tabLeft = newTab.button.getLeft();
                int scrollPos = scrollView.getScrollX();
                int width = scrollView.getWidth();
                // If the button's right edge lies beyond the view width, the scroll aligns that
                // edge to the right side. For example, tabRight 500 and width 400 give
                // scrollTo(100). Otherwise, if the view is scrolled past the button's left edge,
                // it scrolls back to that edge: scrollX 150 and tabLeft 80 give scrollTo(80).
                int compensation = tabRight - scrollView.getWidth();
                if (compensation > 0) {
                    scrollView.scrollTo(tabRight - width, 0);
                } else if (scrollPos > tabLeft) {
                    scrollView.scrollTo(tabLeft, 0);
                }
            }
        }

        /**
         * The tag must belong to an added tab; for an unknown tag the lookup yields null and
         * applyReportLevels dereferences it.
         */
        public void setTabReportLevels(String tab, int reportMask) {
            applyReportLevels(tabInfos.get(tab), reportMask);
        }

        public void applyReportLevels(TabInfo info, int reportMask) {
            info.button.setReportLevels(reportMask);
        }

        /**
         * Disabled tabs keep their current report levels; each enabled tab takes its fragment's
         * getReportMask(false).
         */
        public void applyAllReportLevels() {

            for (TabInfo tabInfo : tabInfos.values()) {
                if (tabInfo.button.isEnabled()) {
                    applyReportLevels(tabInfo, tabInfo.fragment.getReportMask(false));
                }
            }
        }

        /**
         * Adds the values the views of the tab being built show to the given list.
         */
        public void refreshBuildingTab(FormFieldList formFields) {
            tabInfos.get(buildingTabTag).fragment.refreshFields(formFields);
        }

        /**
         * Every tab's fragment, whether built or not, is given the activity's originalInstance
         * through loadInstance.
         */
        public void clearAllTabFields() {
            for (TabInfo tabInfo : tabInfos.values()) {
                tabInfo.fragment.loadInstance(activity.originalInstance);
            }
        }

        /**
         * Tabs that are disabled or not yet built are skipped. clean stays true only until the
         * first failing tab, so only that tab is validated with clean true and can show the
         * dialog. For example, if A passes and B and C fail with saving false, the dialog names B,
         * and both B and C are marked in error.
         */
        public boolean validateAllTabs(boolean saving, boolean draft) {
            hasInvalidTab = false;
            boolean clean = true;

            // Validate for all tabs
            for (TabInfo tabInfo : tabInfos.values()) {
                if (tabInfo.button.isEnabled() && tabInfo.fragment.isFormBuilt()) {
                    boolean tabValue = validateTab(tabInfo, saving, clean, draft);
                    if (clean) {
                        clean = tabValue;
                    }
                }
            }

            return !hasInvalidTab;
        }

        /**
         * Sets hasError and the button's error state on every call, so a tab that now passes loses
         * its error mark.
         */
        private boolean validateTab(TabInfo tabInfo, boolean saving, boolean clean, boolean draft) {
            View firstTabError = tabInfo.fragment.validateTab(draft);
            tabInfo.hasError = firstTabError != null;

            // Show the dialog only for the first invalid tab, and not while saving
            if (tabInfo.hasError) {
                if (!saving && clean) {
                    showRequiredFieldsDialog(tabInfo, firstTabError);
                }
                hasInvalidTab = true;
            }
            tabInfo.button.setError(tabInfo.hasError);

            return !tabInfo.hasError;
        }

        public boolean hasInvalidTab() {
            return hasInvalidTab;
        }

        public void showRequiredFieldsDialog(TabInfo tabInfo, View firstError) {
            MessageDialog.show(activity, SAVE_REQUIRED_DIALOG_ID, R.string.record_save_required_fields, R.string.general_close);
            requiredFieldTag = tabInfo.tag;
        }

        /**
         * Callers check isFirstTab first; the back listener does so before calling this.
         */
        public void goToPreviousTab() {
            // Do not validate if going back
            int currentTab = tabHost.getCurrentTab();
            tabHost.setCurrentTab(currentTab - 1);
        }

        /**
         * Validates the current tab with saving true, so validateTab itself opens no dialog. On
         * failure the dialog is shown here instead and the tab does not change. On success the
         * host moves to the next tab and that tab's button is enabled. The wizard limit advances
         * when the new index passes it: with a limit of 1, moving from tab 1 to tab 2 increments
         * it, and a null limit is always incremented.
         */
        public boolean goToNextTab() {
            boolean tabValid = true;

            // The tab we are trying to move on from
            final TabInfo currentTabInfo = currentTabInfo();
            activity.formInstance.setValidatingForm(true);
            validateTab(currentTabInfo, true, true, false);

            if (currentTabInfo.hasError) {

                tabValid = false;
                showRequiredFieldsDialog(currentTabInfo, currentTabInfo.fragment.validateTab(true));
                activity.formInstance.setSavingForm(true);
            } else {
                int currentTab = tabHost.getCurrentTab();

                // hide guidance now as we know we no longer need it
                currentTabInfo().fragment.setGuidanceVisible(false);
                activity.formInstance.setValidatingForm(false);

                tabHost.setCurrentTab(currentTab + 1);
                // The tab just reached may have started disabled in wizard mode; enabling its
                // button lets the user return to it from the tab strip.
                currentTabInfo().button.setEnabled(true);

                // always hide the guidance
                currentTabInfo().fragment.setGuidanceVisible(false);

                Integer wizardLimit = activity.formInstance.getCurrentWizardLimitIndex();
                if (wizardLimit == null || wizardLimit < currentTab + 1) {
                    activity.formInstance.incrementCurrentWizardLimitIndex();
                }
            }

            return tabValid;
        }

        public void setCurrentTabGuidanceVisible(boolean visible) {
            currentTabInfo().fragment.setGuidanceVisible(visible);
        }

        @Override
        public void onPositiveClick(String dialogId) {
            // Switching the host's tab triggers onTabChanged, which builds and shows the failing
            // tab's fragment. In wizard mode the buttons are then relabelled for the new position.
            if (SAVE_REQUIRED_DIALOG_ID.equals(dialogId)) {
                tabHost.setCurrentTabByTag(requiredFieldTag);
                if (activity.wizardMode) {
                    activity.updateNavigationButtons();
                }
            }
        }

        @Override
        public void onNegativeClick(String dialogId) {
        }

        /**
         * Maintains extrinsic info of a tab's construct
         */
        static final class TabInfo {

            /**
             * The content tag, used to mark the fragment added to contain the tab's content
             */
            private final String tag;

            /**
             * A list of arguments to pass to the tab's fragment as arguments
             */
            private final Bundle arguments;

            /**
             * The TabButton
             */
            private TabButton button;

            /**
             * Always a new instance set in addTab, never the restored fragment.
             */
            private EditFragment fragment;

            /**
             * Result of the last validateTab on this tab; goToNextTab reads it right after
             * validating.
             */
            private boolean hasError;

            /**
             * Creates a TabInfo object
             *
             * @param tag    The tag
             * @param args   A list of arguments
             * @param button The tab button
             */
            TabInfo(String tag, Bundle args, TabButton button) {
                this.tag = tag;
                this.arguments = args;
                this.button = button;
                this.fragment = null;
                this.hasError = false;
            }
        }

        /**
         * An empty tab content factory for use in tab construction
         */
        static class EmptyTabContentFactory implements TabHost.TabContentFactory {

            /**
             * The context
             */
            private final Context context;

            /**
             * @param context The context
             */
            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            /**
             * @see android.widget.TabHost.TabContentFactory#createTabContent(String)
             */
            @Override
            public View createTabContent(String tag) {
                // A zero-size placeholder, because each tab's visible content is its fragment in
                // the container.
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }
}
