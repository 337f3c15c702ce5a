/*
 * Support screen showing the customer's email and phone support messages, each with a button to
 * act on it. On creation it binds the layout, paints the title bar, wires the buttons and loads
 * the messages into web views, hiding a section whose message is empty. The email button writes
 * device details to a text file and attaches it to a support email; the phone button dials the
 * customer's support number. After the base class builds the settings manager, onPostCreate marks
 * the setup section complete and visible.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.common.share.EmailIntents;
import com.beardedhen.common.share.telephony.PhoneIntents;
import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.common.text.TextFormatter;
import com.beardedhen.common.ui.widgets.FontAwesomeButton;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.ui.widgets.HelpHtml;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SupportActivity extends BaseActivity {
    /**
     * Built once per process; this screen allows only the support action.
     */
    private static SettingsManager.SettingsConfig settingsConfig;

    static {
        settingsConfig = new SettingsManager.SettingsConfig();
        settingsConfig.allowSettings = false;
        settingsConfig.allowSync = false;
        settingsConfig.allowUpload = false;
        settingsConfig.allowEdit = false;
        settingsConfig.allowDelete = false;
        settingsConfig.allowSupport = true;
    }

    private FontAwesomeButton emailButton;
    private FontAwesomeButton phoneButton;
    private WebView emailMessageView;
    private WebView phoneMessageView;
    /**
     * Holds the activity for use inside the anonymous listeners.
     */
    private Context hostContext;

    public SupportActivity() {
        super(settingsConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_support);
        hostContext = this;

        DensityUtils.configure(this);

        View titleBar = findViewById(R.id.form_heading);
        // The title bar is painted only when the customer has a colour; otherwise the layout's
        // colour stays.
        if (customer.getCustomerColour() != null) {
            titleBar.setBackgroundColor(customer.getCustomerColour());
        }

        emailButton = (FontAwesomeButton) findViewById(R.id.support_email_button);
        phoneButton = (FontAwesomeButton) findViewById(R.id.support_phone_button);
        emailMessageView = (WebView) findViewById(R.id.support_email_message);
        phoneMessageView = (WebView) findViewById(R.id.support_phone_message);

        // Runs after all four views are bound, because these methods use them.
        setupButtons();
        setupCloseButton();
        loadMessages();
    }

    private void setupButtons() {
        emailButton.setIcon("fa-envelope-o");
        phoneButton.setIcon("fa-phone");

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the details to support-info.txt in the external reports "/support"
                // directory using the platform default charset. The stream is closed in finally.
                // Write errors are only logged, and the email is still sent with the file's URI.
                String supportInfo = DeviceInfo.getDeviceDetails(hostContext);
                File supportDir = StorageDirs.getDirectory(hostContext, StorageDirs.Directory.EXTERNAL_REPORTS, "/support");
                File infoFile = new File(supportDir, "support-info.txt");
                FileOutputStream stream = null;

                try {
                    stream = new FileOutputStream(infoFile);
                    stream.write(supportInfo.getBytes());
                }
                catch (FileNotFoundException e) {
                    Log.e("FormsOnMobile","Failed to find attachment file", e);
                }
                catch (IOException e) {
                    Log.e("FormsOnMobile","Failed to write support info to file", e);
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        }
                        catch (IOException e) {
                            Log.e("FormsOnMobile","Failed to close support info file", e);
                        }
                    }
                }

                // The URI is built from the path whether or not the write succeeded.
                Uri uri = Uri.fromFile(infoFile);

                EmailIntents.send(hostContext,
                        customer.getSupportEmailAddresses(),
                        getString(R.string.support_email_subject),
                        getString(R.string.support_email_body),
                        uri
                );
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials only when a number is set and the device has telephony; otherwise the tap
                // does nothing.
                String number = customer.getSupportPhoneNumber();

                if (!TextUtils.isEmpty(number) && PhoneIntents.hasTelephony(hostContext)) {
                    PhoneIntents.dial(hostContext, number, false);
                }
            }
        });
    }

    private void setupCloseButton() {
        ((Button) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The phone message is tested for emptiness before it is formatted; the email message is
     * formatted first and tested afterwards.
     */
    private void loadMessages() {
        String phoneMessage = customer.getSupportPhoneMessage();
        String emailMessage = formatMessage(customer.getSupportEmailMessage());

        if (!TextUtils.isEmpty(phoneMessage)) {
            // Replaces each "(#phone)" in the message with the support number, or with nothing
            // when the number is null, then formats the result.
            phoneMessage = formatMessage(phoneMessage.replace("(#phone)", customer.getSupportPhoneNumber() != null ? customer.getSupportPhoneNumber() : ""));
            String html = HelpHtml.buildHelpPage(this, phoneMessage);
            phoneMessageView.loadDataWithBaseURL(HelpHtml.HELP_BASE_URL, html, "text/html", "utf-8", null);

            // The phone message still shows on devices without telephony; only the dial button is
            // hidden.
            if (!PhoneIntents.hasTelephony(hostContext)) {
                phoneButton.setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.support_phone_container).setVisibility(View.GONE);
        }

        // An empty email message hides its whole container, button included.
        if (!TextUtils.isEmpty(emailMessage)) {
            String html = HelpHtml.buildHelpPage(this, emailMessage);
            emailMessageView.loadDataWithBaseURL(HelpHtml.HELP_BASE_URL, html, "text/html", "utf-8", null);
        }
        else {
            findViewById(R.id.support_email_container).setVisibility(View.GONE);
        }
    }

    /**
     * Formats the text in large size using the app's default blue, not the customer colour.
     */
    private String formatMessage(String message) {
        int color = getResources().getColor(R.color.input_hound_blue);
        return TextFormatter.format(message, TextFormatter.TextSize.LARGE, color);
    }

    /**
     * Runs after super.onPostCreate, because settingsManager is first assigned there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        settingsManager.setSectionComplete(SettingsManager.SettingsSection.SETUP, true);
        settingsManager.setSectionVisible(SettingsManager.SettingsSection.SETUP, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The SettingsManager callbacks that follow do nothing on this screen.
     */
    @Override
    public void onPageShown() {

    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void onSupportOpened() {

    }

    @Override
    public void onMenuOpened() {

    }

    @Override
    public void onMenuClosed() {

    }

    @Override
    public void onDialogClosed() {

    }

    @Override
    public void onStartSetup() {

    }

    @Override
    public void onResumeSync() {

    }

    @Override
    public void onLogout() {

    }
}
