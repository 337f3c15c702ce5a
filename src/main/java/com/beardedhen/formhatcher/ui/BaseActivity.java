/*
 * Base for the app's screens: it loads the customer definition, reports definition-import
 * broadcasts as dialogs, and builds a left sliding menu whose items open other screens or the
 * clear-cache dialog. onCreate loads the customer and registers the receiver; onPostCreate builds
 * the SettingsManager from the config passed to the constructor and then, if the customer allows
 * it, builds the menu. Menu items are tagged with their MenuOption so later visibility refreshes
 * can find them. onStart and onStop pair the analytics session with registering and unregistering
 * the receiver.
 */
package com.beardedhen.formhatcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.common.share.EmailIntents;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.OptionListItemDao;
import com.beardedhen.formhatcher.definitions.TransformException;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.beardedhen.formhatcher.ui.dialog.ClearCacheDialog;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.FileNotFoundException;
import java.sql.SQLException;

/**
 * Subclasses pass their SettingsConfig to the constructor and get the loaded customer, the
 * settings manager and the optional sliding menu as protected fields.
 */
public abstract class BaseActivity extends FragmentActivity implements
        MessageDialog.MessageListener,
        SettingsManager.SettingsListener
{
    /**
     * Declaration order sets the order of the menu items. A null target marks an item that the
     * click listener handles itself, which only CLEAR_CACHE does.
     */
    private enum MenuOption {
        SUPPORT(R.string.support_menu_item_support, "fa-user", SupportActivity.class),
        OPTIONS(R.string.support_menu_item_options, "fa-cog", SetupActivity.class),
        CLEAR_CACHE(R.string.support_menu_item_clear_cache, "fa-recycle", null),
        HELP(R.string.support_menu_item_help, "fa-question-circle", HelpActivity.class);

        private Class<?> menuTarget;
        private int labelResId;
        private String iconName;

        MenuOption(int labelResId, String iconName, Class<?> menuTarget) {
            this.menuTarget = menuTarget;
            this.labelResId = labelResId;
            this.iconName = iconName;
        }
    }

    private static final String supportEmailDialogId = "DIALOG_ID_SUPPORT_EMAIL";
    /**
     * Kept from the constructor until onPostCreate hands it to SettingsManager.init.
     */
    private SettingsManager.SettingsConfig settingsConfig;
    /**
     * Null while unregistered, so register and unregister calls stay paired.
     */
    private DefinitionImportReceiver definitionReceiver;
    /**
     * When true, a menu click finishes this activity instead of running the item's action.
     */
    private boolean finishAfterMenuAction = false;
    private static final String activityIdExtra = "activity_id";
    protected PreferenceStore preferences;
    /**
     * Set only when the menu is built, so it doubles as the "menu exists" check in onResume.
     */
    private ViewGroup menuContainer;
    protected CustomerDefinition customer;
    protected SettingsManager settingsManager;
    protected SlidingMenu slidingMenu;

    public BaseActivity(SettingsManager.SettingsConfig initConfig) {
        settingsConfig = initConfig;
        preferences = new PreferenceStore(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If loading fails, customer stays null, and onPostCreate then skips building the
            // menu.
            customer = InputHoundApplication.getFormManager().getCustomerDefinition();
        }
        catch (FileNotFoundException e) {
            Log.e("BeardedHen", "Failed to find customer definition file", e);
        }
        catch (TransformException e) {
            Log.e("BeardedHen", "Failed to parse customer definition file", e);
        }

        definitionReceiver = new DefinitionImportReceiver();
        // Registered on create and again on each start, and unregistered in onStop, so import
        // results are only reported while the activity is started or being created.
        registerReceiver(definitionReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_DEFINITION_IMPORT"));
    }

    /**
     * settingsManager is first assigned here, so subclasses must call super.onPostCreate before
     * they use it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View contentView = findViewById(android.R.id.content);
        this.settingsManager = new SettingsManager();
        this.settingsManager.init(this, contentView, this, settingsConfig);

        // Override the Java version reported to libraries
        System.setProperty("java.version", "1.6");

        // With no customer, or a customer that hides the menu, slidingMenu and menuContainer stay
        // null.
        if (customer != null && customer.showMenu()) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(SlidingMenu.LEFT);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
            slidingMenu.setFadeDegree(0f);
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            slidingMenu.setMenu(R.layout.menu);

            TextView versionNo = (TextView) slidingMenu.findViewById(R.id.version_no_sliding_menu);
            String versionNumber;

            // If the package name is not found, the label shows the placeholder "X.X" and does not
            // fail.
            try {
                versionNumber = DeviceInfo.getVersionName(this);
            }
            catch (PackageManager.NameNotFoundException e) {
                versionNumber = "X.X";
                Log.e("BeardedHen", "Failed to find app version number!", e);
            }

            versionNo.setText(getString(R.string.app_version_support_text, versionNumber));

            menuContainer = (ViewGroup) findViewById(R.id.sliding_menu);
            View menuTitle = findViewById(R.id.menu_title);
            Integer customerColour = customer.getCustomerColour();

            // Without a customer colour, the app's default blue fills the menu, its title and its
            // items.
            if (customerColour == null) {
                customerColour = getResources().getColor(R.color.input_hound_blue);
            }

            menuContainer.setBackgroundColor(customerColour);
            menuTitle.setBackgroundColor(customerColour);

            for (MenuOption option : MenuOption.values()) {
                View menuItem = LayoutInflater.from(this).inflate(R.layout.menu_item, menuContainer, false);
                TextView label = (TextView) menuItem.findViewById(R.id.menu_option_label);
                label.setText(option.labelResId);

                FontAwesomeText optionIcon = (FontAwesomeText) menuItem.findViewById(R.id.menu_option_icon);
                optionIcon.setIcon(option.iconName);

                if (customerColour != null) {
                    menuItem.setBackgroundColor(customerColour);
                }
                else {
                    menuItem.setBackgroundColor(getResources().getColor(R.color.input_hound_blue));
                }

                // Listeners are attached before the item is added. Visibility is set after adding,
                // and the tag is set last for refreshMenuItemVisibility to match on.
                menuItem = configureMenuItem(menuItem, option);
                menuContainer.addView(menuItem);
                menuItem.setVisibility(getMenuItemVisibility(option));
                menuItem.setTag(option);
            }
        }
    }

    /**
     * Unregisters the import receiver before state is saved; onStart registers a new one, because
     * the field is then null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if (definitionReceiver != null) {
            unregisterReceiver(definitionReceiver);
            definitionReceiver = null;
        }

        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only CLEAR_CACHE is refreshed on resume, because clearing the cache from its dialog can
        // change whether it should still show.
        if (menuContainer != null) {
            refreshMenuItemVisibility(MenuOption.CLEAR_CACHE);
        }
    }

    /**
     * Scans every child of the menu and resets any whose tag is this option. Because the tag is an
     * enum constant, comparing with == is enough.
     */
    protected void refreshMenuItemVisibility(MenuOption menuOption) {
        View menuItem;

        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            menuItem = menuContainer.getChildAt(i);
            if (menuItem.getTag() == menuOption) {
                menuItem.setVisibility(getMenuItemVisibility(menuOption));
            }
        }
    }

    /**
     * Returns VISIBLE or GONE. HELP is always shown; the switch can hide each of the other three
     * options.
     */
    private int getMenuItemVisibility(MenuOption menuOption) {
        int visible = View.VISIBLE;
        boolean isVisible = true;
        OptionListItemDao optionListItemDao;

        switch (menuOption) {
            case CLEAR_CACHE:
                optionListItemDao = new OptionListItemDao(this);

                // CLEAR_CACHE shows only when generated option items exist; if the count query
                // throws, it stays visible.
                try {
                    isVisible = optionListItemDao.hasGeneratedOptions();
                }
                catch (SQLException e) {
                    Log.e("BeardedHen", "Error counting genenated option list items.", e);
                }
                break;
            // OPTIONS is hidden for customers with a server connection.
            case OPTIONS:
                if (customer.hasServerConnection()) {
                    isVisible = false;
                }
                break;
            case SUPPORT:
                isVisible = customer.hasSupportOptions();
                break;
        }

        if (!isVisible) {
            visible = View.GONE;
        }

        return visible;
    }

    /**
     * Adds click, touch and focus listeners and returns the same view.
     */
    private View configureMenuItem(View menuItem, final MenuOption option) {
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu first, whichever action follows.
                slidingMenu.showContent();

                if (finishAfterMenuAction) {
                    finish();
                }
                else {
                    if (option.menuTarget != null) {
                        Intent intent = new Intent(BaseActivity.this, option.menuTarget);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                    else if (option == MenuOption.CLEAR_CACHE) {
                        ClearCacheDialog.show(BaseActivity.this);
                    }
                }
            }
        });

        // Shows the pressed mask on ACTION_DOWN and hides it on ACTION_UP. Returning false lets
        // the event go on, so the click listener still fires.
        menuItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView mask = (TextView) v.findViewById(R.id.button_pressed_mask);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mask.setVisibility(View.GONE);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mask.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });

        // Losing focus also hides the mask, so it cannot stay shown after focus moves away.
        menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView mask = (TextView) v.findViewById(R.id.button_pressed_mask);
                    mask.setVisibility(View.GONE);
                }
            }
        });

        return menuItem;
    }

    /**
     * Every finish, including the one from the menu, sets RESULT_OK with an activity_id extra of
     * -1.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(activityIdExtra, -1);
        setResult(RESULT_OK, data);

        super.finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The analytics session opens here and closes in onStop.
        AnalyticsLogger.startSession(this);

        if (definitionReceiver == null) {
            definitionReceiver = new DefinitionImportReceiver();
            registerReceiver(definitionReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_DEFINITION_IMPORT"));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticsLogger.endSession(this);

        if (definitionReceiver != null) {
            unregisterReceiver(definitionReceiver);
            definitionReceiver = null;
        }
    }

    /**
     * Applies a new PreferenceStore, not the cached preferences field, so values read now are
     * used.
     */
    public void reloadSettings() {
        settingsManager.apply(new PreferenceStore(this));
    }

    public void onSettingsChanged() {

    }

    /**
     * Only the support-email dialog id is handled; the subject is filled with the app name from
     * DeviceInfo.
     */
    @Override
    public void onPositiveClick(String dialogId) {
        if (supportEmailDialogId.equals(dialogId)) {
            String appName = DeviceInfo.getAppName(this);
            EmailIntents.send(
                    this,
                    customer.getSupportEmailAddresses(),
                    getString(R.string.support_email_subject, appName),
                    getString(R.string.support_email_body)
            );
        }
    }

    @Override
    public void onNegativeClick(String dialogId) {

    }

    @Override
    public void toggleMenu() {
        // Closes the menu when it is showing and opens it otherwise. Throws when no
        // sliding menu was created.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
        else {
            slidingMenu.showMenu();
        }
    }

    /**
     * Returns INITIALISED when the setup prompt is off or the customer has no setup fields.
     * Otherwise it counts empty and filled fields, skipping companyShowTax. For fields [name,
     * companyShowTax, phone] with name empty and phone filled: notSet=1, then set=1, so it returns
     * PARTIAL. If every counted field is empty it returns UNINITIALISED, and if every one is
     * filled it returns INITIALISED.
     */
    protected SetupStatus getSetupStatus() {
        int notSet = 0;
        int set = 0;

        if (AppPreferences.isShowSetupPrompt(this)) {
            String[] fields = customer.getSetupFields();

            if (fields != null) {
                for (String field : fields) {
                    if ("companyShowTax".equals(field)) {
                        //never ask for show tax field when determining uninitialised status
                        continue;
                    }

                    String value = AppPreferences.getCompanyDetail(this, field);

                    if (value.isEmpty()) {
                        notSet++;
                    }
                    else {
                        set++;
                    }

                    // Returns as soon as both counts are non-zero; later fields cannot change the
                    // result.
                    if (notSet != 0 && set != 0) {
                        return SetupStatus.PARTIAL;
                    }
                }

                if (notSet > 0) {
                    return SetupStatus.UNINITIALISED;
                }
            }
        }

        return SetupStatus.INITIALISED;
    }

    /**
     * Inner class, so it can show the dialog over this activity.
     */
    private class DefinitionImportReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as false, so the error message is shown.
            boolean success = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_DEFINITION_IMPORT_SUCCESS", false);

            if (success) {
                MessageDialog.show(BaseActivity.this, R.string.definition_import_success, R.string.general_close);
            }
            else {
                MessageDialog.show(BaseActivity.this, R.string.definition_import_error, R.string.general_close);
            }
        }
    }

    /**
     * Maps each setup state to the help message shown for it.
     */
    public enum SetupStatus {
        UNINITIALISED(R.string.help_settings_uninitialise),
        PARTIAL(R.string.help_settings_partially_initialise),
        /**
         * INITIALISED carries -1 rather than a string resource id.
         */
        INITIALISED(-1);

        private int messageResId;

        SetupStatus(int messageResId) {
            this.messageResId = messageResId;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }
}
