package com.beardedhen.formhatcher.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.formsonmobile.lite.custom.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setup screen of customers without a server: the company details that forms refer to (the
 * customer's setup fields) and the export and email options. Save stores them, Cancel drops the
 * edits.
 */
public class SetupActivity extends BaseActivity {

    private static SettingsManager.SettingsConfig settingsConfig;

    static {
        settingsConfig = new SettingsManager.SettingsConfig();
        settingsConfig.allowSettings = true;
        settingsConfig.allowSync = false;
        settingsConfig.allowUpload = false;
        settingsConfig.allowEdit = false;
        settingsConfig.allowDelete = false;
        settingsConfig.allowSupport = false;
    }

    private final Map<String, EditText> detailFields = new LinkedHashMap<String, EditText>();
    private CheckBox showTaxBox;
    private EditText emailToField;
    private EditText emailCcField;
    private EditText emailBccField;
    private CheckBox sendEmailBox;
    private CheckBox dropboxBox;
    private CheckBox composeTabBox;
    private CheckBox inlineCsvBox;

    public SetupActivity() {
        super(settingsConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        if (customer.getCustomerColour() != null) {
            findViewById(R.id.setup_heading).setBackgroundColor(customer.getCustomerColour());
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.setup_fields);
        String[] setupFields = customer.getSetupFields();
        if (setupFields == null) {
            setupFields = new String[0];
        }

        for (String field : setupFields) {
            // Show tax is a flag, stored as a boolean under the same company-details key.
            if ("companyShowTax".equals(field)) {
                showTaxBox = addCheckBox(container, getFieldLabel(field), AppPreferences.isCompanyShowTax(this));
            } else {
                detailFields.put(field, addTextField(container, getFieldLabel(field), AppPreferences.getCompanyDetail(this, field), InputType.TYPE_CLASS_TEXT));
            }
        }

        int emailType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        emailToField = addTextField(container, getString(R.string.setup_default_email_to), AppPreferences.getDefaultEmailTo(this), emailType);
        emailCcField = addTextField(container, getString(R.string.setup_default_email_cc), AppPreferences.getDefaultEmailCc(this), emailType);
        emailBccField = addTextField(container, getString(R.string.setup_default_email_bcc), AppPreferences.getDefaultEmailBcc(this), emailType);
        sendEmailBox = addCheckBox(container, getString(R.string.setup_send_email_on_completion), AppPreferences.isSendEmailOnCompletion(this));
        dropboxBox = addCheckBox(container, getString(R.string.setup_save_to_dropbox), AppPreferences.isSaveToDropboxWhenCompleted(this));
        composeTabBox = addCheckBox(container, getString(R.string.setup_navigate_to_compose_tab), AppPreferences.isNavigateToComposeTab(this));
        if (getResources().getBoolean(R.bool.setup_show_csv_inlining_option)) {
            inlineCsvBox = addCheckBox(container, getString(R.string.setup_inline_csv_export), AppPreferences.isInlineCsvExport(this));
        }

        findViewById(R.id.setup_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                finish();
            }
        });

        findViewById(R.id.setup_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The label is the string setup_field_ + key; a field without one is labelled with its key.
     */
    private String getFieldLabel(String field) {
        int resId = getResources().getIdentifier("setup_field_" + field, "string", getPackageName());
        return resId != 0 ? getString(resId) : field;
    }

    private EditText addTextField(ViewGroup container, String label, String value, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        container.addView(labelView);

        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        container.addView(field);
        return field;
    }

    private CheckBox addCheckBox(ViewGroup container, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        container.addView(box);
        return box;
    }

    private void saveSettings() {
        for (Map.Entry<String, EditText> entry : detailFields.entrySet()) {
            AppPreferences.setCompanyDetail(this, entry.getKey(), entry.getValue().getText().toString().trim());
        }
        if (showTaxBox != null) {
            AppPreferences.setCompanyShowTax(this, showTaxBox.isChecked());
        }

        // An empty recipient list is stored as none, so no blank address is added to emails.
        AppPreferences.setDefaultEmailTo(this, getTextOrNull(emailToField));
        AppPreferences.setDefaultEmailCc(this, getTextOrNull(emailCcField));
        AppPreferences.setDefaultEmailBcc(this, getTextOrNull(emailBccField));
        AppPreferences.setSendEmailOnCompletion(this, sendEmailBox.isChecked());
        // The home screen links Dropbox when it resumes with this switched on.
        AppPreferences.setSaveToDropboxWhenCompleted(this, dropboxBox.isChecked());
        AppPreferences.setNavigateToComposeTab(this, composeTabBox.isChecked());
        if (inlineCsvBox != null) {
            AppPreferences.setInlineCsvExport(this, inlineCsvBox.isChecked());
        }
    }

    private static String getTextOrNull(EditText field) {
        String text = field.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }
}
