/*
 * Hosts one EditFragment that lays out the whole form, and ties the draft, complete and back
 * buttons to the save flow inherited from EditBaseActivity. On a fresh start the fragment is added
 * under a fixed tag; after recreation it is looked up by that tag, so rowsFragment refers to the
 * one attached instance. When the base class calls onFormReady, the heading colour, editable flag
 * and save buttons are set up and the fragment builds the form. onFormBuilt then passes
 * originalInstance's field list to the fragment's refreshFields. For a new form whose definition
 * has a create section, the complete button saves, rebuilds the form and then creates child forms
 * counted from dropdown values.
 */
package com.beardedhen.formhatcher.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.view.ChoiceChangeListener;
import com.formsonmobile.lite.custom.R;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

public class EditActivity extends EditBaseActivity implements MessageDialog.MessageListener, EditFragment.OnRowsUpdated, ChoiceChangeListener {

    /**
     * Tag under which the fragment is added, and by which it is found again after the activity is
     * recreated.
     */
    private static final String EDIT_FRAGMENT_TAG = "TAG_EDIT_FRAGMENT";
    /**
     * Id of the required-fields dialog; onPositiveClick matches it to move focus to the invalid
     * field.
     */
    private static final String SAVE_DIALOG_ID = "DIALOG_ID_SAVE";
    private ViewGroup header;
    private EditFragment rowsFragment;
    private Button saveDraftButton;
    private Button saveCompleteButton;
    private Button backButton;
    /**
     * First invalid view returned by the fragment's validateTab, or null when the last validation
     * passed; kept so the dialog's close click can focus it.
     */
    private View invalidField;
    /**
     * Copied from formInstance in onFormReady before setupSaveButtons reads it.
     */
    private boolean editable;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_form);

        // A null bundle means a fresh start. Otherwise the fragment manager has already restored
        // the fragment, and adding another would put two fragments under the same tag.
        if (savedInstanceState == null) {

            Log.i("FormsOnMobile", "EditActivity adding fragment");
            // Add the details/edit fragment which handles the entire form layout etc.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            rowsFragment = (EditFragment) Fragment.instantiate(this, EditFragment.class.getName(), null);
            rowsFragment.setRetainInstance(false);
            ft.add(R.id.rows_fragment, rowsFragment, EDIT_FRAGMENT_TAG);
            ft.commit();

        } else {

            Log.i("FormsOnMobile", "EditActivity fragment already exists");

            // Find the details/edit fragment
            rowsFragment = (EditFragment) getSupportFragmentManager().findFragmentByTag(EDIT_FRAGMENT_TAG);
        }

        header = (ViewGroup) findViewById(R.id.header);
        saveDraftButton = (Button) findViewById(R.id.save_draft_button);
        saveDraftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // saveAsDraft is a base-class field that each save button sets before calling
                // saveRecord.
                saveAsDraft = true;
                saveRecord(true, true);
            }
        });
        saveCompleteButton = (Button) findViewById(R.id.save_complete_button);
        saveCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveAsDraft = false;

                // if create section, save the form and then create its child forms
                if (formInstance.getDefinition().hasCreateSection() && formInstance.isNew()) {

                    saveRecord(false, true);

                    rowsFragment.buildForm(true);

                    createChildFormsFromDropdowns();

                    // once created, show the draft save button again
                    saveDraftButton.setVisibility(View.VISIBLE);
                    saveCompleteButton.setText(R.string.form_save_complete);

                } else {
                    saveRecord(true, false);
                }
            }
        });

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Walks every field of the instance. For each field whose component is a Dropdown with a child
     * form definition label and a non-empty value, the value is read as a count and that many
     * child forms are created. For example, a value of "3" leads to createChildForms(label,
     * parentLabel, 3).
     */
    private void createChildFormsFromDropdowns() {
        final LinkedHashMap<String, FormField> fields = formInstance.getFields();
        FormDefinition formDefinition = formInstance.getDefinition();
        TextField parentLabelField = formDefinition.getParentLabelField();
        FormField parentLabelFormField;
        String parentLabel = null;

        // parentLabel stays null when the definition has no parent label field or the instance
        // holds no field under its data field name.
        if (parentLabelField != null &&
                (parentLabelFormField = fields.get(parentLabelField.getDataFieldName())) != null) {
            parentLabel = parentLabelFormField.getFieldValue();
        }

        for (FormField formField : fields.values()) {
            FormComponent formComponent = formDefinition.getFormComponentForField(null, null, formField.getFieldName());

            if (formComponent instanceof Dropdown) {

                String childFormDefinitionName = ((Dropdown) formComponent).getChildFormDefinitionLabel();
                if (childFormDefinitionName != null &&
                        !TextUtils.isEmpty(formField.getFieldValue())) {
                    // The dropdown value must be a whole-number string; Integer.valueOf throws
                    // NumberFormatException otherwise, and nothing here catches it.
                    final int count = Integer.valueOf(formField.getFieldValue());
                    // A count of zero or less creates no child forms.
                    if (count > 0) {
                        createChildForms(childFormDefinitionName, parentLabel, count);
                    }
                }
            }
        }
    }

    /**
     * Returns false when no definition can be loaded under the label, or when the form manager
     * throws SQLException while creating the children. The caller above does not use the result.
     */
    private boolean createChildForms(String childFormDefinitionName, String parentLabel, int numberOfChildForms) {
        boolean success = true;

        AppFormDefinition childFormDefinition = null;
        try {
            childFormDefinition = InputHoundApplication.getFormManager().getAppDefinition(childFormDefinitionName);
        } catch (FileNotFoundException | FormDefinitionManager.FormDefinitionException e) {
            // ignore, there is no usable definition for this label
        }

        if (childFormDefinition != null) {
            try {
                InputHoundApplication.getFormManager().createChildForms(this, formInstance, childFormDefinition, numberOfChildForms);
            } catch (SQLException sqle) {
                Log.e("FormsOnMobile", "Unable to create child form for " + childFormDefinition.getFormLabel());
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * The steps run in a set order: the defaults, then the customer button names, then hiding both
     * buttons for read-only forms, then the create-mode override. Because the create-mode step
     * comes last, its form_create text replaces any customer outbox name. It does not make a
     * hidden complete button visible again.
     */
    private void setupSaveButtons() {
        saveDraftButton.setVisibility(View.VISIBLE);
        saveCompleteButton.setVisibility(View.VISIBLE);
        saveCompleteButton.setText(R.string.form_save_complete);
        // Draft & outbox button names can be overridden by the customer definition
        if (customerDefinition != null) {

            if (!TextUtils.isEmpty(customerDefinition.getDraftButtonName()))
                saveDraftButton.setText(customerDefinition.getDraftButtonName());

            if (!TextUtils.isEmpty(customerDefinition.getOutboxButtonName()))
                saveCompleteButton.setText(customerDefinition.getOutboxButtonName());

        }

        if (!editable) {
            saveDraftButton.setVisibility(View.INVISIBLE);
            saveCompleteButton.setVisibility(View.INVISIBLE);
        }

        // while creating, hide the draft save button
        if (formInstance.hasCreateSection() && formInstance.isNew()) {
            saveDraftButton.setVisibility(View.INVISIBLE);
            saveCompleteButton.setText(R.string.form_create);
        }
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
    public void updateReportMask(String tab, int reportMask) {
    }

    @Override
    public void onTabNotReady(String tab) {
    }

    /**
     * Empties formInstance's fields before the fragment's loadInstance runs with originalInstance.
     */
    @Override
    protected void collectFormData() {
        formInstance.clearFields();
        rowsFragment.loadInstance(originalInstance);
    }

    @Override
    protected boolean validateForm(boolean asDraft) {
        // validateTab returns the first invalid view, or null when every field passes.
        invalidField = rowsFragment.validateTab(asDraft);

        if (invalidField != null) {
            MessageDialog.show(this, SAVE_DIALOG_ID, R.string.record_save_required_fields, R.string.general_close);
        }

        return (invalidField == null);
    }

    @Override
    protected void onEditModeChanged(boolean mode) {
        rowsFragment.setGuidanceVisible(mode);
    }

    @Override
    public void onPositiveClick(String dialogId) {
        super.onPositiveClick(dialogId);
        if (SAVE_DIALOG_ID.equals(dialogId)) {
            // The validateForm call that showed this dialog set invalidField to a non-null view.
            invalidField.requestFocus();
        }
    }

    @Override
    public void onNegativeClick(String dialogId) {
        super.onNegativeClick(dialogId);
    }

    @Override
    protected void onBarcodeScanned(String barcodeDataStr) {
        // A scan result that arrives before the fragment exists is dropped.
        if (rowsFragment != null)
            rowsFragment.onScanResult(barcodeDataStr);
    }

    public void onScanStarted() {
    }

    public void onCancelScan() {
    }

    @Override
    public void onFormBuilt() {
        rowsFragment.refreshFields(originalInstance.getFormFieldList());
    }

    @Override
    protected void onFormReady() {

        final FormSummaryDefinition formSummaryDefinition = formInstance.getDefinition().getFormSummaryDefinition();

        final View heading = findViewById(R.id.form_heading);
        // The summary colour is optional; when it is null the heading keeps the background from
        // the layout.
        if (formSummaryDefinition.getFormColourRGB() != null) {
            heading.setBackgroundColor(formSummaryDefinition.getFormColourRGB());
        }
        // editable must be set before setupSaveButtons, which reads it to hide the save buttons.
        editable = formInstance.isEditable();
        setupSaveButtons();
        finishFormSetup();
        rowsFragment.buildForm(false);
    }

    @Override
    public void onChoiceChanged() {
        // The displayed field list is emptied before it goes back to the fragment's refreshFields,
        // so entries from the earlier choice do not stay in it.
        formInstance.getDisplayedFormFieldList().clearFields();
        rowsFragment.refreshFields(formInstance.getDisplayedFormFieldList());
    }
}
