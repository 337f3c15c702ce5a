/*
 * Shows help in a WebView, either a list of tips or setup guidance. The choice depends on an
 * intent extra, the startup-help preference and the setup status. The showingSetup flag is shared
 * by onCreate, the checkbox listener, the close button and showSetupGuidance. It decides which
 * preference the checkbox writes, and whether closing opens SetupActivity or only finishes. On the
 * quick-start tips page, the close button can swap the page to setup guidance once before any
 * later press leaves the screen.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.common.text.TextFormatter.TextSize;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.ui.widgets.HelpHtml;
import com.formsonmobile.lite.custom.R;

public class HelpActivity extends BaseActivity {

    /* SettingsManager Settings */
    private static SettingsManager.SettingsConfig defaultFlags = new SettingsManager.SettingsConfig();
    static {
        // One config shared by every instance and handed to the base class in the constructor;
        // only the setup button flag is changed from its defaults.
        defaultFlags.showSetupButton = true;
    }


    /**
     * False while tips are shown. It becomes true once a setup guidance page is loaded, either in
     * onCreate or in showSetupGuidance, and it never goes back to false.
     */
    private boolean showingSetup = false;

    @InjectView(R.id.help_header)
    TextView headingView;

    @InjectView(R.id.help_web_view)
    WebView helpWebView;

    @InjectView(R.id.help_dont_show_quickstart_container)
    ViewGroup dontShowAtStartupContainer;
    /**
     * Its container is made visible only on the quick-start path and in showSetupGuidance.
     */
    @InjectView(R.id.help_dont_show_quickstart)
    CheckBox
            dontShowAtStartup;


    public HelpActivity() {
        super(defaultFlags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Must follow setContentView so the ids resolve, and must precede any use of the injected
        // fields below.
        ButterKnife.inject(this);
        DensityUtils.apply(this);


        // apply the customer's colour to the heading when one is set
        View customHeading = findViewById(R.id.form_heading);
        if (customer.getCustomerColour() != null) {
            customHeading.setBackgroundColor(customer.getCustomerColour());
        }

        boolean isHelpQuickStart = getIntent().getBooleanExtra("com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START", false);
        if (isHelpQuickStart) {
            // This title can be replaced again a few lines down when the setup guidance branch is
            // taken.
            headingView.setText(R.string.help_quick_start_title);
            dontShowAtStartupContainer.setVisibility(View.VISIBLE);
        }

        int fontColor = getResources().getColor(R.color.input_hound_blue);
        WebViewClient linkClient = HelpHtml.createLinkClient(HelpActivity.this);
        helpWebView.setWebViewClient(linkClient);

        String helpContent;

        // Example: launched with the quick-start extra true and the startup-help preference false,
        // the heading and page switch to setup guidance. Launched without the extra, the tips list
        // is shown whatever the preference says.
        if (isHelpQuickStart && !AppPreferences.isShowHelpOnStartup(this)) {
            // user needs to see setup screen quick start guide
            headingView.setText(R.string.help_show_initialise_settings);

            String uninitialised = getString(R.string.help_settings_uninitialise);
            String partialInit = getString(R.string.help_settings_partially_initialise);

            // Any status other than UNINITIALISED selects the partial-setup text.
            String setupState = getSetupStatus() == SetupStatus.UNINITIALISED ? uninitialised : partialInit;
            helpContent = HelpHtml.formatHelp(setupState);
            showingSetup = true;
        } else {
            String[] items = customer.getHelpItems();
            // Falls back to the app's default tips when the customer supplies none.
            if (items == null) {
                items = getResources().getStringArray(R.array.help_tips_default);
            }
            helpContent = HelpHtml.formatHelpList(items, TextSize.LARGE, fontColor);
        }

        String page = HelpHtml.buildHelpPage(HelpActivity.this, helpContent);
        // The help base URL gives relative references in the page something to resolve against.
        helpWebView.loadDataWithBaseURL(HelpHtml.HELP_BASE_URL, page, "text/html", "utf-8", null);

        // the checkbox toggles either the startup help or the setup prompt
        dontShowAtStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!showingSetup) {
                    AppPreferences.setShowHelpOnStartup(HelpActivity.this, !isChecked);
                } else {
                    AppPreferences.setShowSetupPrompt(HelpActivity.this, !isChecked);
                }
            }
        });

        bindCloseButton();
    }

    private void bindCloseButton() {
        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on the quick-start tips page, with setup not INITIALISED and the setup
                // prompt still enabled, the first press loads setup guidance and returns. A second
                // press takes the else branch and opens SetupActivity.
                if (!showingSetup) {
                    boolean isStartup = getIntent().getBooleanExtra("com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START", false);
                    if (isStartup) {
                        boolean isInit = getSetupStatus() == SetupStatus.INITIALISED;
                        if (!isInit && AppPreferences.isShowSetupPrompt(HelpActivity.this)) {
                            showSetupGuidance();
                            return;
                        }
                    }
                    finish();
                } else {
                    // Finishing after starting SetupActivity removes this screen, so back does not
                    // return to it.
                    Intent setupIntent = new Intent(HelpActivity.this, SetupActivity.class);
                    setupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(setupIntent);
                    finish();
                }
            }
        });
    }

    private void showSetupGuidance() {
        // The flag is set before setChecked(false). If the box was checked, the listener then
        // fires and writes the setup-prompt preference (true), not the startup-help one.
        showingSetup = true;
        headingView.setText(R.string.help_show_initialise_settings);
        dontShowAtStartupContainer.setVisibility(View.VISIBLE);
        dontShowAtStartup.setChecked(false);

        // make local setup guide page html
        String helpContent;
        // A null or empty customer guidance string falls back to the generic uninitialised text.
        if (TextUtils.isEmpty(customer.getSetupFieldsGuidance())) {
            helpContent = getString(R.string.help_settings_uninitialise);
        } else {
            helpContent = customer.getSetupFieldsGuidance();
        }

        helpContent = HelpHtml.formatHelp(helpContent);

        String page = HelpHtml.buildHelpPage(HelpActivity.this, helpContent);
        helpWebView.loadDataWithBaseURL(HelpHtml.HELP_BASE_URL, page, "text/html", "utf-8", null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the base class finishes its own setup, so the setup item is visible and
        // enabled on this screen.
        settingsManager.setVisible(SettingsManager.SettingItem.SETUP, true);
        settingsManager.setEnabled(SettingsManager.SettingItem.SETUP, true);

    }


    /**
     * This screen takes no action on any of the setup or flow callbacks; each override from here
     * down is empty.
     */
    @Override
    public void onSetupStepStart() {
    }

    @Override
    public void onSetupStepEnd() {
    }

    @Override
    public void onFlowReset() {
    }

    @Override
    public void onFlowPause() {
    }

    @Override
    public void onFlowResume() {
    }

    @Override
    public void onFlowStart() {
    }

    @Override
    public void onFlowStop() {
    }

    @Override
    public void onSetupSkipped() {
    }

    /**
     * Finishing setup elsewhere does not refresh this page.
     */
    @Override
    public void onSetupFinished() {
    }
}
