/*
 * Shows a spinning splash screen while InitTask clears temporary reports, syncs and loads form
 * definitions, loads summaries and imports bundled jobs when no jobs are stored, and meanwhile
 * asks for the access PIN when one is set. The home screen opens once both initDone and
 * pinAccepted hold: onPostExecute opens it if the PIN was already accepted, and the PIN handlers
 * open it if initialisation has finished, otherwise they fall back to the splash view. The
 * viewSwitcher shows child 0 for the splash and child 1 for the keypad, with one PIN row for login
 * or three while resetting. A reset needs the old PIN, then the new PIN twice, before it is
 * stored.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beardedhen.androidbootstrap.f;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.ui.widgets.FontAwesomeButton;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.definitions.TransformException;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.jobs.JobImporter;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.widgets.PinEntryWidget;
import com.formsonmobile.lite.custom.R;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * First activity the user sees on app runs
 */
public class SplashActivity extends FragmentActivity implements MessageDialog.MessageListener {
    /**
     * Id of the initialisation error dialog; onPositiveClick closes the activity only for this id.
     */
    private static final String INIT_ERROR_DIALOG_ID  = "DIALOG_ID_INIT_ERROR";

    /*
     * UI components
     */

    private ViewSwitcher viewSwitcher;
    /**
     * Current-PIN row, used for login and as the first row of the reset flow.
     */
    private PinEntryWidget pinWidget;
    /**
     * New and confirm rows serve only the reset flow; all three rows stay null when no PIN length
     * is stored.
     */
    private PinEntryWidget newPinWidget;
    private PinEntryWidget confirmPinWidget;
    /**
     * Read by setState before being overwritten, to tell which transition is taking place.
     */
    private PinScreen currentState;

    /**
     * Set either by a matching PIN or, when no PIN is stored, by checkPinSetup; together with
     * initDone it decides when home opens.
     */
    private boolean pinAccepted = false;
    /**
     * True once the first reset row matches the stored PIN; from then on digits go to the new and
     * confirm rows.
     */
    private boolean oldPinVerified = false;
    /**
     * Written in onPostExecute and read by the PIN handlers to choose between opening home and
     * showing the splash view.
     */
    private boolean initDone = false;
    /**
     * Whether an analytics session is open; set in onStart and again by InitTask, and checked
     * before a session is ended.
     */
    private boolean registered = false;
    private InitTask initTask;

    /**
     * Enum representing the screen/view state.
     */
    public static enum PinScreen {
        SPLASH_SCREEN, ENTER_PIN, RESET_PIN
    }

    /*
     * Keypad buttons
     */
    private static final int KEYPAD_COLUMNS = 3;
    /**
     * Row containers in keypad order; with three columns the twelve PinKey values fill exactly
     * these four rows.
     */
    private static int[] KEYPAD_ROW_IDS = {
        R.id.pin_keypad_row1,
        R.id.pin_keypad_row2,
        R.id.pin_keypad_row3,
        R.id.pin_keypad_row4
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // set timeout value
        RemoteRequestHandler.setResponseTimeout(getResources().getInteger(R.integer.api_server_timeout_secs) * 1000);

        // set splash screen text
        TextView initText = (TextView) findViewById(R.id.splash_status_text);
        initText.setText(R.string.splash_initialising_app);

        // set expected state
        currentState = PinScreen.SPLASH_SCREEN;

        // set rotating progress indicator
        ImageView progressIndicator = (ImageView) findViewById(R.id.splash_progress_indicator);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
        progressIndicator.startAnimation(animation);

        // start thread to initialise app
        initTask = new InitTask();
        // Started before checkPinSetup, so initialisation runs while the user types the PIN.
        initTask.execute((Void) null);

        // cache and populate fields
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_login);
        // With no stored PIN length this only sets pinAccepted, so the splash stays up until
        // onPostExecute opens home.
        checkPinSetup();

        // seed default settings
        if(InAppBilling.hasProducts(this)) {
            // Defaults are seeded only when InAppBilling.hasProducts returns true.
            seedDefaultSettings();
        }
    }

    /**
     * Seeds application settings with defaults on first run, and with test
     * company details when in test configuration.
     */
    private void seedDefaultSettings(){
        // The setup flag makes the defaults a one-time write, so values changed later are not
        // overwritten.
        if(!AppPreferences.isSetupDone(this)) {
            // seed company settings with sensible defaults
            AppPreferences.setCompanyDetail(this, "companyTaxName", getString(R.string.setup_default_tax_name));
            AppPreferences.setCompanyDetail(this, "companyCurrency", getString(R.string.setup_default_currency));
            AppPreferences.setCompanyDetail(this, "companyTaxRates", getString(R.string.setup_default_tax_rates));

            AppPreferences.markSetupDone(this);
        }

        // Unlike the defaults, the test details are rewritten on every launch while this flag is
        // set.
        if(getResources().getBoolean(R.bool.fom_test_setup)){
            seedTestCompany();
        }
    }

    /**
     * seeds company details in application settings, if in test configuration
     */
    private void seedTestCompany(){
        // ONLY FOR TESTING - seed company settings
        AppPreferences.setCompanyDetail(this, "companyName", "Sample Company Ltd");
        AppPreferences.setCompanyDetail(this, "companyAddress", "1 Example Street\nSampletown,\nAB1 2CD");
        AppPreferences.setCompanyDetail(this, "companyTelNo", "01632 960000");
        AppPreferences.setCompanyDetail(this, "companyMobile", "07700 900000");
        AppPreferences.setCompanyDetail(this, "companyEmail", "enquiries@company.example");
        AppPreferences.setCompanyDetail(this, "companyWebsite", "company.example");
        AppPreferences.setCompanyDetail(this, "companyVATNumber", "12345678");
        AppPreferences.setCompanyDetail(this, "companyPaymentDetails", "If paying on-line, our bank details are; Example Bank, Sort Code: 00-00-00 Account No: 12345678");
    }


    private void checkPinSetup(){
        // The stored PIN length decides whether a PIN is asked for; zero or less skips PIN entry
        // entirely.
        int pinLength = AppPreferences.getAccessPinLength(this);

        if(pinLength > 0) {
            // we have a pin set, build fields
            if(pinWidget == null) {
                // Widgets and keypad are built only once; a later call, such as from
                // onPostExecute, only resets the screen to PIN entry.
                pinWidget = (PinEntryWidget) findViewById(R.id.pin_entry_view);
                newPinWidget = (PinEntryWidget) findViewById(R.id.pin_entry_get_new_pin);
                confirmPinWidget = (PinEntryWidget) findViewById(R.id.pin_entry_confirm_new_pin);

                pinWidget.buildFields(pinLength);
                newPinWidget.buildFields(pinLength);
                confirmPinWidget.buildFields(pinLength);
                pinWidget.setEnabled(true);

                buildKeypad();
            }

            // setState also clears all rows, so a repeated call restarts entry from empty.
            setState(PinScreen.ENTER_PIN);

        } else {
            pinAccepted = true;
        }
    }

    private void buildKeypad(){
        LayoutInflater inflater = LayoutInflater.from(this);

        // Keys are laid out in enum order, three per row: index i goes to row i / 3, so RESET_KEY
        // at index 9 becomes the first button of the fourth row and DELETE_KEY at 11 its third,
        // which setState relies on when it relabels child 0 of that row.
        for(int i=0; i<PinKey.values().length; i++) {
            int row = i / KEYPAD_COLUMNS;

            ViewGroup keypadRow = (ViewGroup) findViewById(KEYPAD_ROW_IDS[row]);
            // Not attached on inflation; each button is added to its row explicitly at the end of
            // the loop.
            FontAwesomeButton view = (FontAwesomeButton) inflater.inflate(R.layout.pin_entry_button, keypadRow, false);

            final PinKey key = PinKey.values()[i];
            String label = getResources().getString(key.labelRes);
            String val = f.a(label);

            // Uses the plain label text when f.a returns null.
            view.setText(val != null ? val : label);
            // The tag carries the key so the shared listener reads it back from the clicked view.
            view.setTag(key);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinKey digitKey = (PinKey) v.getTag();

                    // Delete and reset are matched by label resource before digits, so their digit
                    // value -1 never reaches a PIN row.
                    if (digitKey.labelRes == R.string.pin_keypad_btn_del) {
                        deleteDigit();
                    } else if (digitKey.labelRes == R.string.pin_keypad_btn_reset_pin) {
                        // toggle reset state
                        if (getCurrentState() == PinScreen.ENTER_PIN) {
                            setState(PinScreen.RESET_PIN);
                        } else if (getCurrentState() == PinScreen.RESET_PIN) {
                            setState(PinScreen.ENTER_PIN);
                        }
                    } else if (getCurrentState() == PinScreen.ENTER_PIN) {
                        enterPinDigit(digitKey.digit);
                    } else if (getCurrentState() == PinScreen.RESET_PIN) {
                        resetPinDigit(digitKey.digit);
                    }
                }
            });

            keypadRow.addView(view);
        }
    }


    private class InitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message for the failure dialog; remains the unknown-error text when the outer catch ends
         * the task.
         */
        private Integer errorResId = R.string.splash_init_error_unknown;
        /**
         * Read in onPostExecute; true only when a non-empty current PIN is stored.
         */
        private boolean pinConfigured = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Failing to clear temporary reports is only logged and does not fail
                // initialisation.
                try {
                    StorageDirs.clearTempReports(SplashActivity.this);
                } catch (Exception e) {
                    Log.e("FormApp", "Failed to clear temporary files", e);
                }

                // check form definition files are up to date
                FormDefinitionManager formManager = InputHoundApplication.getFormManager();
                boolean mainTasksOk = true;
                try {
                    // An IOException here skips every later step and selects the sync error
                    // message.
                    formManager.copyDefinitionsOnUpgrade();
                } catch (IOException e) {
                    mainTasksOk = false;
                    errorResId = R.string.splash_init_def_sync_error;
                    Log.e("FormApp", "Failed to synchronise form definitions", e);
                }

                // load customer definition to make sure it's valid
                if(mainTasksOk) {
                    try {
                        formManager.loadCustomerDefinition();
                        String currentPin = AppPreferences.getCurrentAccessPin(SplashActivity.this);
                        // TextUtils.isEmpty treats null and an empty string alike, so a missing
                        // PIN leaves pinConfigured false.
                        if(!TextUtils.isEmpty(currentPin)) {
                            pinConfigured = true;
                        }
                        // end any open analytics session
                        if(registered) {
                            AnalyticsLogger.endSession(SplashActivity.this);
                        }
                        // start a new analytics session
                        registered = AnalyticsLogger.startSession(SplashActivity.this);
                    } catch (FileNotFoundException e) {
                        mainTasksOk = false;
                        errorResId = R.string.splash_init_def_not_found;
                        Log.e("FormApp", "Failed to read customer definition", e);

                        AnalyticsLogger.logError(
                            SplashActivity.this,
                            AnalyticsLogger.AnalyticsEvent.CUSTOMER_DEFINITION_IO_FAILURE,
                            "Failed to read customer definition",
                            e
                        );

                    } catch (TransformException e) {
                        mainTasksOk = false;
                        errorResId = R.string.splash_init_def_read_error;
                        Log.e("FormApp", "Failed to read customer definition", e);
                    }

                }

                // load form summaries
                if(mainTasksOk) {
                    // Reached only when the customer definition loaded without error.
                    InputHoundApplication.getFormManager().loadSummaries(true);
                    FormInstanceDao formDao = new FormInstanceDao(SplashActivity.this);
                    // Bundled jobs are imported only when the count is zero; an import failure is
                    // logged and does not fail initialisation.
                    if(formDao.getCount() == 0){
                        try{
                            // upload any bundled jobs if we have none in the db
                            JobImporter.importBundledJobs(getApplicationContext());
                        } catch (Exception e) {
                            Log.e("FormApp", "Failed to upload jobs", e);
                        }

                    }
                }

                // Any exception not handled above is logged by the outer catch and the task
                // returns false.
                return mainTasksOk;

            } catch (Exception e) {
                Log.e("FormApp", "Failed to initialise app", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean initialised) {
            // Runs on the UI thread; if onDestroy cancelled the task, AsyncTask calls onCancelled
            // instead and this is skipped. On false, the dialog shows the message chosen in
            // doInBackground and its close button finishes through onPositiveClick.
            if(initialised) {
                initDone = true;

                // Shows or refreshes the PIN screen, unless a correct PIN was already entered on it;
                // the home screen then opens from the PIN handlers once a correct PIN is entered.
                if(pinConfigured && !(pinAccepted && pinWidget != null)) {
                    checkPinSetup();
                } else if(pinAccepted) {
                    openHome();
                }
            } else {
                // show init error msg to user, with close button
                MessageDialog.show(
                    SplashActivity.this,
                    INIT_ERROR_DIALOG_ID,
                    errorResId,
                    R.string.general_close
                );
            }
        }
    }

    private void deleteDigit(){
        // In login only the single row changes; the reset branch also refreshes which row is
        // enabled.
        if(getCurrentState() == PinScreen.ENTER_PIN) {
            pinWidget.deleteDigit();

        } else if(getCurrentState() == PinScreen.RESET_PIN) {

            // Once the old PIN is verified, deleting while the confirm row is still empty removes
            // the last new-PIN digit, so a full new row can be edited again.
            if(oldPinVerified && confirmPinWidget.isEmpty()) {
                // 2nd row is current
                newPinWidget.deleteDigit();
            } else if(oldPinVerified) {
                // 3rd row is current
                confirmPinWidget.deleteDigit();
            } else {
                // 1st row is current
                pinWidget.deleteDigit();
            }

            // Re-enables the row the next digit will go to.
            updatePinButtons();
        }
    }

    private void enterPinDigit(int digit){
        String currentPin = AppPreferences.getCurrentAccessPin(this);

        pinWidget.addDigit(digit);
        // Rechecked after every digit with no confirm key; for example with a four-digit PIN, the
        // fourth correct digit accepts it at once.
        pinAccepted = pinWidget.matches(currentPin);

        if (pinAccepted) {
            pinWidget.markSuccess();
            if(initDone) {
                openHome();
            } else {
                setState(PinScreen.SPLASH_SCREEN); // show splash screen while initialisation continues
            }
        } else if(pinWidget.isComplete()) {
            pinWidget.setColorFailed(true);
        }
    }

    /**
     * Routes a digit through the reset flow: to the old row until it is verified, then to the new
     * row until full, then to the confirm row; the new PIN is stored only when new and confirm
     * match.
     */
    public void resetPinDigit(int digit){
        String currentPin = AppPreferences.getCurrentAccessPin(this);

        if (oldPinVerified) {
            // user is entering new / confirm pin
            if(newPinWidget.isComplete()) {
                confirmPinWidget.addDigit(digit);
            } else {
                newPinWidget.addDigit(digit);
            }

            if (confirmPinWidget.isComplete()) {
                String testPin = newPinWidget.getPin();
                // A match also sets pinAccepted, letting the user straight in, since the reset
                // already checked the old PIN.
                pinAccepted = testPin.equals(confirmPinWidget.getPin());

                if(pinAccepted) {
                    // save new pin
                    AppPreferences.setCurrentAccessPin(this, testPin);
                    newPinWidget.markSuccess();
                    confirmPinWidget.markSuccess();

                    if(initDone){
                        openHome();
                    } else {
                        setState(PinScreen.SPLASH_SCREEN); // show splash screen while initialisation continues
                    }
                } else {
                    // On a mismatch nothing is stored and pinAccepted stays false; both new rows
                    // get setColorFailed calls.
                    newPinWidget.setColorFailed(true);
                    confirmPinWidget.setColorFailed(false);
                }
            }
        } else {
            pinWidget.addDigit(digit);
            // check pin is correct
            oldPinVerified = pinWidget.matches(currentPin);

            // updatePinButtons runs first so the old row is disabled and the new row enabled
            // before the success mark.
            if(pinWidget.isComplete() && oldPinVerified) {
                // show success flash
                updatePinButtons();
                pinWidget.markSuccess();
            } else if(!oldPinVerified && pinWidget.isComplete()) {
                pinWidget.setColorFailed(true);
            }
        }

        // update enabled rows once new pin is filled
        if(oldPinVerified && newPinWidget.isComplete()) {
            // Moves the enabled row from new to confirm once the new PIN is full.
            updatePinButtons();
        }
    }

    /**
     * Enables exactly one row: the old row until it is full, then the new row, then the confirm
     * row; when all three are full the enabled states are left as they were.
     */
    private void updatePinButtons(){
        if(!pinWidget.isComplete()) {
            pinWidget.setEnabled(true);
            newPinWidget.setEnabled(false);
            confirmPinWidget.setEnabled(false);
        } else if (oldPinVerified && !newPinWidget.isComplete()) {
            pinWidget.setEnabled(false);
            newPinWidget.setEnabled(true);
            confirmPinWidget.setEnabled(false);
        } else if (oldPinVerified && !confirmPinWidget.isComplete()) {
            pinWidget.setEnabled(false);
            newPinWidget.setEnabled(false);
            confirmPinWidget.setEnabled(true);
        }
    }


    private void setState(PinScreen state) {
        // Each transition starts from empty rows, so partial entries never carry over, and
        // updatePinButtons then enables only the old row; all three widgets must exist, which
        // holds only after checkPinSetup found a stored PIN length.
        pinWidget.clear();
        newPinWidget.clear();
        confirmPinWidget.clear();
        updatePinButtons();

        if(state == PinScreen.SPLASH_SCREEN) {
            // display logo etc.
            viewSwitcher.setDisplayedChild(0);

        } else if(state == PinScreen.ENTER_PIN) {
            // Leaving reset drops the verification, so a new reset must enter the old PIN again.
            oldPinVerified = false;
            // display keypad for entering pin
            viewSwitcher.setDisplayedChild(1);

            // The container and key label change only on a real switch from the other keypad
            // state, which is why currentState is read before it is updated at the end.
            if(currentState == PinScreen.RESET_PIN) {
                // hide pin entry view
                View container = findViewById(R.id.pin_reset_container);
                container.setVisibility(View.GONE);

                // switch to reset button
                final ViewGroup keypadGroup = (ViewGroup) findViewById(R.id.pin_keypad_row4);
                FontAwesomeButton resetPinBtn = (FontAwesomeButton) keypadGroup.getChildAt(0);
                resetPinBtn.setText(R.string.pin_keypad_btn_reset_pin);

            }

        } else if(state == PinScreen.RESET_PIN) {
            // display keypad for reset pin
            viewSwitcher.setDisplayedChild(1);

            if(currentState == PinScreen.ENTER_PIN) {
                // show multiple pin views
                View container = findViewById(R.id.pin_reset_container);
                container.setVisibility(View.VISIBLE);

                // switch to cancel button
                final ViewGroup keypadGroup = (ViewGroup) findViewById(R.id.pin_keypad_row4);
                FontAwesomeButton resetPinBtn = (FontAwesomeButton) keypadGroup.getChildAt(0);
                resetPinBtn.setText(R.string.pin_keypad_btn_cancel_reset);
            }
        }

        // Assigned last because the branches above compare against the previous state.
        currentState = state;
    }

    private PinScreen getCurrentState() {
        return currentState;
    }


    @Override
    public void onBackPressed() {
        // In reset mode Back cancels the reset instead of leaving the activity.
        if(getCurrentState() == PinScreen.ENTER_PIN || getCurrentState() == PinScreen.SPLASH_SCREEN) {
            super.onBackPressed();
        } else {
            setState(PinScreen.ENTER_PIN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(initTask != null) {
            // Cancelling means AsyncTask will not call onPostExecute, so no home screen or dialog
            // is opened for a destroyed activity.
            initTask.cancel(true);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Sets registered so onStop and InitTask know a session is open.
        registered = AnalyticsLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(registered) {
            AnalyticsLogger.endSession(this);
        }
    }

    private void openHome(){
        Intent startScreen = new Intent(SplashActivity.this, HomeActivity.class);
        startActivity(startScreen);
        // Finishing removes the splash from the back stack, so Back from home does not return to
        // it.
        finish();
    }

    @Override
    public void onPositiveClick(String dialogId) {
        // Initialisation cannot be retried here, so the error dialog's button closes the splash.
        if(INIT_ERROR_DIALOG_ID.equals(dialogId)) {
            finish();
        }
    }


    @Override
    public void onNegativeClick(String dialogId) {
    }


    public static enum PinKey {
        ONE_KEY     (R.string.pin_keypad_btn1, 1),
        TWO_KEY     (R.string.pin_keypad_btn2, 2),
        THREE_KEY   (R.string.pin_keypad_btn3, 3),
        FOUR_KEY    (R.string.pin_keypad_btn4, 4),
        FIVE_KEY    (R.string.pin_keypad_btn5, 5),
        SIX_KEY     (R.string.pin_keypad_btn6, 6),
        SEVEN_KEY   (R.string.pin_keypad_btn7, 7),
        EIGHT_KEY   (R.string.pin_keypad_btn8, 8),
        NINE_KEY    (R.string.pin_keypad_btn9, 9),
        /**
         * Digit -1 marks the keys handled before digit entry; the position of RESET_KEY and
         * ZERO_KEY in this order fixes the fourth keypad row.
         */
        RESET_KEY   (R.string.pin_keypad_btn_reset_pin, -1),
        ZERO_KEY    (R.string.pin_keypad_btn0, 0),
        DELETE_KEY  (R.string.pin_keypad_btn_del, -1);


        private int labelRes;
        private int digit;

        PinKey(int labelRes, int digit) {
            this.labelRes = labelRes;
            this.digit = digit;
        }
    }
}
