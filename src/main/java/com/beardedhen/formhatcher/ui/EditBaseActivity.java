/*
 * Runs the edit screen for one form record and leaves the form UI to subclasses through abstract
 * hooks. onCreate restores any saved state, registers a photo-request receiver and starts
 * FormBuildTask. That task loads the definition, then loads or creates the instance, then builds
 * its fields on a background thread, and afterwards calls setupToolbar and the subclass's
 * onFormReady. Toolbar callbacks lead to save, delete, export, PDF preview and QR scan. Dialog
 * answers come back through onPositiveClick and onNegativeClick, keyed by id. formInstance, its
 * snapshot originalInstance, progressDialog and emailPending are shared across these paths and
 * decide when finish() is called.
 */
package com.beardedhen.formhatcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.beardedhen.common.barcode.BarcodeScanner;
import com.beardedhen.common.share.EmailIntents;
import com.beardedhen.common.text.FileUtils;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.definitions.TransformException;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ExportTask;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.export.PromptMode;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.builder.FormInstanceBuilder;
import com.beardedhen.formhatcher.intents.IntentKeys;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.lite.dropbox.DropboxUploadService;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.beardedhen.formhatcher.ui.dialog.ExportTypeDialog;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.dialog.WaitDialog;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply validation, UI-to-instance collection, edit-mode and barcode handling, and the
 * onFormReady step. Every public callback here assumes the build task has already set formInstance
 * and formDefinition.
 */
public abstract class EditBaseActivity extends FragmentActivity implements ExportTypeDialog.ExportTypeSelectedListener, MessageDialog.MessageListener, ToolbarController.ToolbarListener {


    /**
     * MessageDialog passes these ids back to onPositiveClick and onNegativeClick, which tell the
     * dialogs apart by string equality, so each value must be distinct.
     */
    private static final String formErrorDialogId = "DIALOG_ID_FORM_ERROR";
    private static final String sendErrorDialogId = "DIALOG_ID_SEND_ERROR";
    private static final String sendEmailDialogId = "DIALOG_ID_SEND_EMAIL";
    private static final String saveChangesDialogId = "DIALOG_ID_SAVE_CHANGES";
    private static final String confirmDeleteDialogId = "DIALOG_ID_CONFIRM_DELETE";
    private static final String syncOptionListsDialogId = "DIALOG_ID_SYNC_OPTION_LISTS";

    /**
     * takePhotoRequestCode is matched in onActivityResult for the camera result.
     * syncOptionListsResultCode is returned to the caller in place of RESULT_OK (-1) or
     * RESULT_CANCELED (0) when the user accepts the sync prompt.
     */
    public static final int takePhotoRequestCode = 1;
    public static final int syncOptionListsResultCode = 30;

    /**
     * formInstanceKey, isNewFormKey, imageUrlKey and imageFieldIdKey key the saved-state bundle.
     * formLabelKey and formInstanceIdKey are read from the launch intent.
     */
    public static final String formInstanceKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_FORM_INSTANCE";
    public static final String isNewFormKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_IS_NEW_FORM";
    public static final String formLabelKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL";
    public static final String formInstanceIdKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_INSTANCE_ID";
    public static final String imageUrlKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_IMAGE_URL";
    public static final String imageFieldIdKey = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_IMAGE_FIELD_ID";

    protected PreferenceStore preferences;

    /**
     * formInstance is the working record. originalInstance stays null until snapshotInstance runs,
     * and while it is null onBackPressed skips the unsaved-changes check.
     */
    protected FormInstance formInstance;
    protected FormInstance originalInstance;
    protected FormInstanceDao formInstanceDao;
    protected FormManager formManager;

    /**
     * A null list hides the SEND action and makes onExportRequested do nothing.
     */
    protected List<ExportDefinition> exportList;

    /**
     * Shared by exportForm and uploadPdfToDropbox. Each call replaces the reference, so the
     * callbacks can only dismiss the most recently shown wait dialog.
     */
    protected WaitDialog progressDialog;
    protected PhotoCaptureReceiver photoReceiver;
    /**
     * photoUri and photoFieldId are set by PhotoCaptureReceiver and kept in the saved state so the
     * camera result survives recreation. photoUri is cleared after broadcasting or on cancel.
     */
    protected Uri photoUri;
    protected AppFormDefinition formDefinition;
    protected CustomerDefinition customerDefinition;
    private String photoFieldId;

    protected ToolbarController.ToolbarOptions toolbarOptions;
    protected ToolbarController toolbar;

    /**
     * Passed as the draft flag by the back-button, delete and discard paths, and always written
     * into the result extra.
     */
    protected boolean saveAsDraft = true;
    protected boolean isNewForm = true;
    /**
     * True only from a restoring onCreate until FormBuildTask.onPostExecute ends. It makes
     * onActivityResult leave the broadcast to the task.
     */
    private boolean restoringState = false;

    /**
     * While true, finishWithResult keeps the activity open until the email prompt is answered or
     * the export succeeds.
     */
    private boolean emailPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored formInstance is non-null, so loadFormInstance skips the database and creation
        // paths, and buildFormFields only rebuilds if its field list is empty.
        if (savedInstanceState != null) {

            formInstance = (FormInstance) savedInstanceState.get(formInstanceKey);
            isNewForm = savedInstanceState.getBoolean(isNewFormKey);

            if (savedInstanceState.containsKey(imageUrlKey)) {
                photoUri = Uri.parse(savedInstanceState.getString(imageUrlKey));
            }
            // getString returns null when the key is absent, which leaves photoFieldId null.
            photoFieldId = savedInstanceState.getString(imageFieldIdKey);
            restoringState = true;
        }

        // The receiver is registered before the build runs and stays registered until onDestroy.
        // It is limited to broadcasts from inside the app: by flag on TIRAMISU and later, and by
        // the app's signature permission before.
        photoReceiver = new PhotoCaptureReceiver();
        IntentFilter takePhotoFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_TAKE_PHOTO");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(photoReceiver, takePhotoFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(photoReceiver, takePhotoFilter, IntentKeys.PERMISSION_INTERNAL_BROADCAST, null);
        }

        // Created before the task starts because loadFormInstance uses formInstanceDao from the
        // background thread.
        formInstanceDao = new FormInstanceDao(this);
        formManager = new FormManager(this);
        preferences = new PreferenceStore(this);

        // A missing or unparsable customer definition is only logged. customerDefinition then
        // stays null, and setupToolbar hides PDF preview, which dereferences it.
        try {
            customerDefinition = InputHoundApplication.getFormManager().getCustomerDefinition();
        } catch (FileNotFoundException fnfe) {
            Log.e("FormsOnMobile", "Failed to find customer definition file", fnfe);
        } catch (TransformException te) {
            Log.e("FormsOnMobile", "Failed to parse customer definition file", te);
        }

        // Started last, so the receiver, DAO and managers exist before the background work reads
        // them. The flag makes the task reload summaries first.
        new FormBuildTask(savedInstanceState != null).execute((Void) null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // collectFormData copies the current UI values into formInstance before it is serialised.
        // If formInstance is still null, nothing is saved and the restored activity loads the
        // record again.
        if (formInstance != null) {
            collectFormData();
            outState.putSerializable(formInstanceKey, formInstance);
        }

        outState.putBoolean(isNewFormKey, isNewForm);
        if (photoUri != null) {
            outState.putString(imageUrlKey, photoUri.toString());
        }
        // A null field id is stored as null and read back as null.
        outState.putString(imageFieldIdKey, photoFieldId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver is removed when the activity is
        // destroyed.
        if (photoReceiver != null) {
            unregisterReceiver(photoReceiver);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session follows the visible lifetime, starting here and ending in onStop.
        AnalyticsLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsLogger.endSession(this);
    }

    /**
     * Called from FormBuildTask.onPostExecute once the build succeeds. It needs formInstance and
     * formDefinition loaded. The options choose which actions are created, and the setAction calls
     * below then adjust them for this record.
     */
    protected void setupToolbar() {
        toolbarOptions = new ToolbarController.ToolbarOptions();
        toolbarOptions.showSave = true;
        toolbarOptions.showSend = true;
        toolbarOptions.showPrint = true;
        toolbarOptions.showDelete = true;
        toolbarOptions.showGuidance = true;
        // QR scanning is offered only when the definition declares a QR code format.
        toolbarOptions.showQrScan = ((AppFormDefinition) formInstance.getDefinition()).getQrCodeFormat() != null;
        toolbarOptions.showPdfPreview = customerDefinition != null && customerDefinition.getShowPdfPreview();

        View owner = findViewById(android.R.id.content);
        toolbar = new ToolbarController();
        toolbar.attach(this, owner, this, toolbarOptions);
        toolbar.setVisible(true);
        updateToolbarPreferences();

        // The warning shows only for a definition that is not read-only whose record reports it
        // cannot be edited.
        if (formInstance != null && !formDefinition.getFormSummaryDefinition().isReadOnly() && !formInstance.isEditable()) {
            MessageDialog.show(this, R.string.record_error_not_editable, R.string.general_close);
        }

        // The false argument is passed straight to getExportList. A null result leaves SEND hidden
        // here and in onExportRequested.
        exportList = formDefinition.getFormSummaryDefinition().getExportList(false, this);
        toolbar.setActionVisible(ToolbarController.ToolbarAction.DELETE, true);
        toolbar.setActionVisible(ToolbarController.ToolbarAction.SEND, exportList != null);
        // A record never stored cannot be deleted, which matches the isNew guard in
        // onDeleteRequested.
        toolbar.setActionEnabled(ToolbarController.ToolbarAction.DELETE, !formInstance.isNew());
        toolbar.setActionVisible(ToolbarController.ToolbarAction.GUIDANCE, formDefinition.hasGuidanceNotes());
        toolbar.setActionVisible(ToolbarController.ToolbarAction.QR_SCAN, formDefinition.getQrCodeFormat() != null);
        toolbar.setActionVisible(ToolbarController.ToolbarAction.PDF_PREVIEW, customerDefinition != null && customerDefinition.getShowPdfPreview());
    }

    /**
     * For example, if an editable, loaded form has one field changed, hasUncommittedChanges is
     * true and the save/discard dialog opens. Save goes to saveRecord(true, saveAsDraft) and
     * Discard goes to discardNewFormFiles and a cancelled finish.
     */
    @Override
    public void onBackPressed() {

        // Only check for changes when form is editable and fully loaded
        if (originalInstance == null || formInstance == null || !formInstance.isEditable()) {
            finishWithResult(false, false, saveAsDraft);
            return;
        }
        // Snapshot the form
        collectFormData();
        // Check for changes
        boolean editsMade = formInstance.hasUncommittedChanges(this, originalInstance);
        // Prompt the user it there are uncommitted changes
        if (editsMade) {
            MessageDialog.show(this, saveChangesDialogId, R.string.record_save_uncomitted_changes_before_exit, R.string.general_save, R.string.general_discard, true);
            return;
        }
        // Finish without saving
        finishWithResult(false, false, saveAsDraft);
    }

    /**
     * Read-only definitions skip validation, force DRAFT status whatever asDraft says, and always
     * finish. Otherwise the record is validated, collected, given DRAFT or COMPLETED status, and
     * then created or updated.
     */
    protected void saveRecord(boolean finishActivity, boolean asDraft) {
        if (formDefinition.getFormSummaryDefinition().isReadOnly()) {
            // Just mark as a draft and finish
            formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);
            try {
                formManager.updateForm(formInstance);
                finishWithResult(true, false, asDraft);
            } catch (SQLException se) {
                MessageDialog.show(this, R.string.record_save_error, R.string.general_close);
            }
            return;
        }

        // The flags are set before validateForm so the subclass can tell that validation runs as
        // part of a save.
        formInstance.setSavingForm(true);
        formInstance.setValidatingForm(true);

        // If validation fails, do not save the form
        if (!validateForm(asDraft)) {
            return;
        }

        // Collection happens after validation passes and before the status change and database
        // write.
        collectFormData();

        try {
            boolean isNewInstance = false;
            boolean hasCreateSection = false;

            if (asDraft) {
                formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);
            } else {
                formInstance.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
            }

            // createForm returns the stored instance, and it replaces formInstance so later id
            // reads use the persisted record. hasCreateSection is read beforehand, and when it is
            // true the success message is suppressed.
            if (formInstance.isNew()) {
                isNewInstance = true;
                hasCreateSection = formInstance.hasCreateSection();
                formInstance = formManager.createForm(formInstance);
            } else {
                formManager.updateForm(formInstance);
            }

            if (finishActivity) {
                finishWithResult(true, isNewInstance, asDraft);
            } else {
                snapshotInstance(); // Save the updated state for checking if discarding is needed

                if (!hasCreateSection) {
                    MessageDialog.show(this, R.string.record_save_successful, R.string.general_close);
                }
            }

        } catch (SQLException se) {
            MessageDialog.show(this, R.string.record_save_error, R.string.general_close);
        }
    }

    /**
     * The result extra holds the saveAsDraft field, not the asDraft argument. The email prompt and
     * Dropbox upload only happen for non-draft saves.
     */
    private void finishWithResult(boolean saved, boolean isNewInstance, boolean asDraft) {
        // The result is RESULT_OK only when saved is true. The just-created flag lets the caller
        // tell a new record from an update.
        Intent resultIntent = new Intent("com.beardedhen.formhatcher.ACTION_EDIT_FORM_FINISHED");
        resultIntent.putExtra("com.beardedhen.formhatcher.EXTRA_EDIT_FORM_SAVED_AS_DRAFT", saveAsDraft);
        resultIntent.putExtra("com.beardedhen.formhatcher.EXTRA_EDIT_FORM_JUST_CREATED", isNewInstance);
        setResult(saved ? RESULT_OK : RESULT_CANCELED, resultIntent);

        // Other screens are told by broadcast about saved or deleted records only. A cancelled
        // exit sends nothing.
        if ((formInstance != null) && (saved)) {
            Intent saveCompleteIntent = new Intent("com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED");
            saveCompleteIntent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", formInstance.getId());
            saveCompleteIntent.putExtra("com.beardedhen.formhatcher.EXTRA_IS_NEW_FORM", isNewForm);
            sendBroadcast(saveCompleteIntent);

            // Don't prompt for export or create a pdf for drafts
            if (!asDraft) {
                // Set from the preference on every non-draft save. If it is true, the email
                // dialog's answer decides when the activity closes.
                emailPending = AppPreferences.isSendEmailOnCompletion(this);

                if (emailPending) {
                    // Prompt the user for exports
                    MessageDialog.show(this, sendEmailDialogId, R.string.send_email_now, R.string.general_yes, R.string.general_no);
                }
                // The Dropbox upload runs independently of the email prompt, and both can start
                // from one save.
                if (AppPreferences.isSaveToDropboxWhenCompleted(this)) {
                    uploadPdfToDropbox(formInstance);
                }
            }
        }

        // Don't close activity yet we will close it once message dialog is dismissed
        if (emailPending) {
            return;
        }

        finish();
    }

    /**
     * Called by each edit screen once its form is set up: takes the baseline that leaving with
     * unsaved changes compares against.
     */
    protected void finishFormSetup() {
        snapshotInstance();
    }

    protected void snapshotInstance() {
        // Builds a new FormInstance from the current one to serve as the baseline for
        // hasUncommittedChanges.
        originalInstance = new FormInstance(formInstance);
    }

    /**
     * Only records never stored have their files removed, by instance id, when the user discards.
     * A delete failure is logged and the exit still goes ahead.
     */
    private void discardNewFormFiles() {
        if (formInstance != null && formInstance.isNew()) {
            try {
                FormFiles.deleteFormFiles(this, formInstance.getId());
            } catch (IOException ioe) {
                Log.w("FormsOnMobile", "Failed to clean up discarded new form files", ioe);
            }
        }
    }

    /**
     * A single export whose Dropbox mode is not PROMPT runs at once if it is paid for, and shows
     * the purchase message if not. Any other list, such as two exports, opens ExportTypeDialog,
     * which answers through onExportTypeSelected.
     */
    @Override
    public void onExportRequested() {
        if (exportList != null) {
            if (exportList.size() == 1 && exportList.get(0).getDropboxMode() != PromptMode.PROMPT) {
                ExportDefinition exportDefinition = exportList.get(0);
                if (exportDefinition.isExportPaidFor(this)) {
                    collectFormData();
                    ArrayList<FormInstance> tempList = new ArrayList<FormInstance>(1);
                    tempList.add(formInstance);
                    exportForm(exportDefinition, formInstance.getDefinition(), tempList, false);
                } else {
                    MessageDialog.show(this, R.string.export_purchase_required_for_csv_export, R.string.general_ok);
                }
            } else {
                // Show the export type dialog
                ExportTypeDialog.show(this, exportList);
            }
        }

    }

    /**
     * Only reports a missing connection. When connected, nothing else happens here.
     */
    @Override
    public void onPrintRequested() {
        if (!isNetworkConnected()) {
            MessageDialog.show(this, R.string.print_internet_connection, R.string.general_close);
        }
    }

    /**
     * Check if the android device is connected to a network
     *
     * @return <code>true</code> for connected devices or <code>false</code> for unconnected devices with no active
     * network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * The confirmation's positive answer reaches the delete branch of onPositiveClick.
     */
    @Override
    public void onDeleteRequested() {
        if (!formInstance.isNew()) {
            MessageDialog.show(this, confirmDeleteDialogId, R.string.record_delete_confirmation_prompt, R.string.general_delete, R.string.general_cancel);
        }
    }


    @Override
    public void onGuidanceDismissed() {
        // Unused client callback
    }

    /**
     * The PDF preview action is visible only when customerDefinition allows it, so it is non-null
     * here. viewOnly=true makes exportForm open the PDF instead of emailing it.
     */
    @Override
    public void onPdfPreviewRequested() {
        collectFormData();
        ArrayList<FormInstance> list = new ArrayList<FormInstance>(1);
        list.add(formInstance);
        exportForm(customerDefinition.getPdfExportDefinition(), formInstance.getDefinition(), list, true);
    }

    /**
     * Camera results carry takePhotoRequestCode. Scanner results carry
     * BarcodeScanner.REQUEST_CODE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result that arrives during a restore is not broadcast here; FormBuildTask
        // broadcasts the saved photoUri after the rebuild. A cancelled result clears the target.
        if (requestCode == takePhotoRequestCode) {

            if (resultCode == RESULT_OK && !restoringState) {
                sendPhotoTakenBroadcast();
            } else if (resultCode != RESULT_OK) {
                photoUri = null;
            }

        } else if (requestCode == BarcodeScanner.REQUEST_CODE) {
            String code = BarcodeScanner.getScanResult(requestCode, resultCode, data);
            BarcodeScanner.ScanMode scanMode = BarcodeScanner.getScanFormat(requestCode, resultCode, data);
            Log.d("FormsOnMobile", "Scanned Code: " + code);

            // BAR_CODE scans are broadcast with the request code to whatever listens in the form.
            // Other modes, such as the toolbar's QR scan, go to the subclass's onBarcodeScanned. A
            // null mode is only logged.
            if (scanMode != null) {

                if (scanMode == BarcodeScanner.ScanMode.BAR_CODE) {
                    Intent barcodeIntent = new Intent("com.beardedhen.formhatcher.ACTION_BARCODE_SCANNED");
                    barcodeIntent.putExtra("com.beardedhen.formhatcher.EXTRA_BARCODE", code);
                    barcodeIntent.putExtra("com.beardedhen.formhatcher.EXTRA_BARCODE_REQUEST_CODE", requestCode);
                    sendBroadcast(barcodeIntent);
                } else {
                    onBarcodeScanned(code);
                }
            } else {
                Log.e("FormsOnMobile", "Invalid zxing scan mode" + data);
            }
        }
    }

    /**
     * photoUri is cleared after sending so the restore path in FormBuildTask cannot broadcast the
     * same photo a second time.
     */
    private void sendPhotoTakenBroadcast() {
        Intent broadcastIntent = new Intent("com.beardedhen.formhatcher.ACTION_PHOTO_TAKEN");
        broadcastIntent.putExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI", photoUri);
        broadcastIntent.putExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_FIELD_ID", photoFieldId);
        sendBroadcast(broadcastIntent);
        photoUri = null;
    }

    /**
     * A fresh PreferenceStore reads the currently stored values each time the toolbar is
     * refreshed.
     */
    public void updateToolbarPreferences() {
        toolbar.applyPreferences(new PreferenceStore(this));
    }

    /**
     * Edit mode is stored as the inverted show-notifications preference. For example, stored false
     * becomes true, the toolbar refreshes, and the subclass gets onEditModeChanged(true).
     */
    @Override
    public void toggleEditMode() {
        boolean isEditing = !(preferences.isShowNotifications());
        preferences.setShowNotifications(isEditing);

        updateToolbarPreferences();
        onEditModeChanged(isEditing);
    }

    /**
     * Dispatches on the id the dialog was shown with. Dialogs shown without an id match no branch.
     */
    @Override
    public void onPositiveClick(String dialogId) {
        if (saveChangesDialogId.equals(dialogId)) {
            saveRecord(true, saveAsDraft);

        } else if (confirmDeleteDialogId.equals(dialogId)) {
            try {
                // A deleted record finishes with saved=true, so the caller gets RESULT_OK and the
                // edited broadcast is sent with its id.
                new FormManager(this).deleteForm(formInstance);
                finishWithResult(true, false, saveAsDraft);
            } catch (SQLException se) {
                MessageDialog.show(this, R.string.record_delete_error, R.string.general_close);
            }
        } else if (syncOptionListsDialogId.equals(dialogId)) {
            // Returns code 30 rather than OK or CANCELED so the caller can start an option-list
            // sync.
            setResult(syncOptionListsResultCode);
            finish();
        } else if (formErrorDialogId.equals(dialogId)) {
            finish();
        } else if (sendErrorDialogId.equals(dialogId)) {
            finish();
        } else if (sendEmailDialogId.equals(dialogId)) {
            // Answering yes to the completion email starts the export flow. Its onSuccess finishes
            // the activity because emailPending is still true.
            onExportRequested();
        }
    }

    /**
     * Declining the email closes the activity that finishWithResult left open. Discarding changes
     * removes a new record's files and finishes without saving.
     */
    @Override
    public void onNegativeClick(String dialogId) {
        if (saveChangesDialogId.equals(dialogId)) {
            discardNewFormFiles();
            finishWithResult(false, false, saveAsDraft);
        } else if (sendEmailDialogId.equals(dialogId)) {
            finish();
        }
    }

    @Override
    public void onQrScanRequested() {
        // The scan result returns through onActivityResult under BarcodeScanner.REQUEST_CODE and,
        // as a QR code, reaches onBarcodeScanned.
        BarcodeScanner.startScanWithDefaultCode(this, BarcodeScanner.ScanMode.QR_CODE);
    }

    @Override
    public void onQrScanCancelled() {
        // Unused client callback
    }

    /**
     * Shows a wait dialog and runs the ExportTask from ExportFactory with a callback. onSuccess
     * either opens a single PDF or emails the files. onError shows the send-error dialog, whose
     * positive answer finishes the activity. getFormDefinition supplies the PDF layout.
     */
    private void exportForm(final ExportDefinition exportDefinition, FormDefinition allFormDefinition, final List<FormInstance> forms, final boolean viewOnly) {
        collectFormData();
        final ExportType exportType = exportDefinition.getExportType();
        String exportTypeLabel = getResources().getString(exportType.getLabelRes());

        String messageLabel = getResources().getString(R.string.generating_report_progress_prompt, exportTypeLabel);
        progressDialog = WaitDialog.show(this, messageLabel);

        final String formName = allFormDefinition.getFormLabel();
        // A null task is only logged.
        ExportTask task = ExportFactory.create(this, false, exportDefinition, formName, forms);
        if (task != null) {
            task.execute(new ExportTask.ExportCallback() {

                @Override
                public void onSuccess(List<Uri> generatedFileUris) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (viewOnly) {
                        // For example, a PDF preview that yields exactly one URI opens an
                        // ACTION_VIEW for application/pdf. Two URIs or another export type open
                        // nothing.
                        if (exportDefinition.getExportType() == ExportType.PDF_EXPORT && generatedFileUris != null && generatedFileUris.size() == 1) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(generatedFileUris.get(0), "application/pdf");
                            startActivity(intent);
                        }
                    } else {
                        // Email the files to the default recipients if any are defined
                        Context context = EditBaseActivity.this;
                        // A null or empty list from the export definition falls back to the
                        // default recipients in preferences. CC and BCC always come from
                        // preferences.
                        String[] defaultToEmailAddresses = exportDefinition.getDefaultEmailAddresses();
                        if (defaultToEmailAddresses == null || defaultToEmailAddresses.length == 0) {
                            defaultToEmailAddresses = AppPreferences.getDefaultEmailToRecipients(context);
                        }

                        EmailIntents.send(EditBaseActivity.this, defaultToEmailAddresses, AppPreferences.getDefaultEmailCcRecipients(context),
                                AppPreferences.getDefaultEmailBccRecipients(context),
                                exportDefinition.getExportTitle(EditBaseActivity.this, formInstance), null, generatedFileUris);

                        // Closes the activity that finishWithResult kept open for the completion
                        // email.
                        if (emailPending) {
                            EditBaseActivity.this.finish();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    MessageDialog.show(EditBaseActivity.this, sendErrorDialogId, R.string.export_generation_error_message, R.string.general_ok);
                }

                @Override
                public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
                    PdfFormDefinition definition = null;

                    switch (exportType) {
                        case PDF_EXPORT:
                            definition = InputHoundApplication.getFormManager().getPdfDefinition(formName);
                            break;
                        default:
                            break;
                    }

                    return definition;
                }
            });

        } else {
            Log.e("FormsOnMobile", "No Record Set");
        }
    }

    /**
     * Exports the form's PDF export item, copies the single resulting file into the Dropbox upload
     * directory, then starts DropboxUploadService. Other results, such as no URIs or several,
     * upload nothing.
     */
    private void uploadPdfToDropbox(FormInstance instance) {
        ExportDefinition exportDefinition = formDefinition.getFormSummaryDefinition().getExportItem(false, ExportType.PDF_EXPORT);
        final ExportType exportType = ExportType.PDF_EXPORT;
        String exportTypeLabel = getResources().getString(exportType.getLabelRes());

        String messageLabel = getResources().getString(R.string.saving_to_dropbox_progress_prompt, exportTypeLabel);
        progressDialog = WaitDialog.show(this, messageLabel);

        List<FormInstance> forms = new ArrayList<FormInstance>(1);
        forms.add(instance);

        final String formName = formDefinition.getFormLabel();
        ExportTask task = ExportFactory.create(this, false, exportDefinition, formName, forms);
        if (task != null) {
            task.execute(new ExportTask.ExportCallback() {

                @Override
                public void onSuccess(List<Uri> generatedFileUris) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (generatedFileUris != null && generatedFileUris.size() == 1) {
                        // Copy the generated file to the dropbox upload directory
                        Uri fileUri = generatedFileUris.get(0);
                        // The name is the last segment of the encoded path. For example,
                        // /x/y/report.pdf splits into "", "x", "y", "report.pdf" and gives
                        // report.pdf. The source is opened through the decoded getPath.
                        String[] pathParts = fileUri.getEncodedPath().split("/");
                        String filename = pathParts[pathParts.length - 1];
                        File dropboxDir = StorageDirs.getDirectory(EditBaseActivity.this, StorageDirs.Directory.DROPBOX_UPLOAD_FILES, null);
                        File outFile = new File(dropboxDir, filename);
                        try {
                            FileUtils.copyFile(new File(fileUri.getPath()), outFile);
                        } catch (IOException ioe) {
                            Log.e("FormsOnMobile", "Failed to copy file to dropbox dir:" + filename, ioe);
                        }
                        // The service is started even if the copy failed, because that failure is
                        // only logged.
                        Intent uploadIntent = new Intent(EditBaseActivity.this, DropboxUploadService.class);
                        startService(uploadIntent);

                    }
                }

                @Override
                public void onError(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    MessageDialog.show(EditBaseActivity.this, sendErrorDialogId, R.string.export_generation_error_message, R.string.general_ok);
                }

                @Override
                public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
                    PdfFormDefinition definition = null;

                    switch (exportType) {
                        case PDF_EXPORT:
                            definition = InputHoundApplication.getFormManager().getPdfDefinition(formDefinition.getFormLabel());
                            break;
                        default:
                            break;
                    }

                    return definition;
                }
            });

        } else {
            Log.e("FormsOnMobile", "No record set");
        }

    }

    @Override
    public void onExportTypeSelected(ExportType exporTypeSelected) {

        // If a selection is made in the 'export type' prompt then export the form
        if (exporTypeSelected != null) {
            collectFormData();
            ArrayList<FormInstance> tempList = new ArrayList<FormInstance>(1);
            tempList.add(formInstance);
            // The chosen type is resolved to its export item with the same false argument used to
            // build exportList.
            exportForm(formDefinition.getFormSummaryDefinition().getExportItem(false, exporTypeSelected), formInstance.getDefinition(), tempList, false);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads the form definition referenced by the activity intent. Throws <code>RuntimeException</code> if a label cannot be extracted
     * from the launch intent.
     *
     * @return the form definition as loaded by the form manager
     * @throws FileNotFoundException       if the form definition file referenced by the intent does not exist
     * @throws FormDefinitionManager.FormDefinitionException if there is an error creating the AppFormDefinition from the definition file
     */
    private AppFormDefinition loadFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
        // Runs on the background thread and also sets the formDefinition field, which
        // loadFormInstance and buildFormFields read next. A missing intent and an empty label both
        // throw the same RuntimeException, which doInBackground catches.
        String formLabel;
        if (getIntent() == null) {
            throw new RuntimeException("No intent passed to edit activity");
        }

        formLabel = getIntent().getStringExtra(formLabelKey);
        if (TextUtils.isEmpty(formLabel)) {
            throw new RuntimeException("No intent passed to edit activity");
        }


        formDefinition = InputHoundApplication.getFormManager().getAppDefinition(formLabel);
        return formDefinition;
    }

    /**
     * Loads the form instance referenced by the activity intent. The instance can originate from a number of locations:
     * <ul>
     * <li>A serialised form instance from a restored instance state
     * <li>Database cache using a form instance ID extra
     * </ul>
     *
     * @throws SQLException if there is an error retrieving the instance from the database
     */
    private FormInstance loadFormInstance() throws SQLException {

        // Load from save instance, but if no instance is present create a new form instance from the definition
        if (formInstance == null) {
            // null means the extra is absent. If the extra is present but unreadable as an int,
            // the id becomes -1 and is still looked up.
            Integer formInstanceId = null;

            if (getIntent().hasExtra(formInstanceIdKey)) {
                formInstanceId = getIntent().getIntExtra(formInstanceIdKey, -1);
            }

            if (formInstanceId != null) {
                // A stored record is marked as initialising and clears isNewForm. A new record
                // leaves isNewForm at its default or restored value.
                formInstance = formInstanceDao.get(formInstanceId);
                formInstance.setInitialisingForm(true);
                isNewForm = false;
            } else {
                formInstance = new FormInstance(this, formDefinition);
            }
        }

        return formInstance;

    }

    /**
     * Builds the form instance fields using the loaded form definition.
     *
     * @return <code>true</code> if any of the form instance fields rely on an option list which is not present on the device, otherwise
     * <code>false</code>
     */
    private boolean buildFormFields() throws Exception {
        boolean isOptionListMissing = false;
        FormInstanceBuilder formInstanceBuilder;

        // Fields are built only when the list exists and is empty, so a restored instance that
        // already has fields is not rebuilt. A null list is skipped too.
        if (formInstance.getFields() != null && formInstance.getFields().size() == 0) {
            formInstanceBuilder = new FormInstanceBuilder(this);
            formInstanceBuilder.build(formInstance, true);
            isOptionListMissing = formInstanceBuilder.isMissingOptionList();

            if (isOptionListMissing) {
                Log.d("FormsOnMobile", "Missing option list in form");
            }
        }

        return isOptionListMissing;
    }

    /**
     * Keeps its own progressDialog, which hides the activity's field. It is shown in the
     * constructor, which runs on the UI thread in onCreate.
     */
    private class FormBuildTask extends AsyncTask<Void, Void, Exception> {

        private WaitDialog progressDialog;
        private boolean restoring;
        private boolean optionListsMissing;

        public FormBuildTask(boolean restoring) {
            this.restoring = restoring;
            this.progressDialog = WaitDialog.show(EditBaseActivity.this, R.string.building_form, false);
        }

        /**
         * The order matters: the definition must load before the instance, because a new instance
         * is made from formDefinition, and fields are built from both. Exceptions are returned
         * rather than thrown so onPostExecute can report them on the UI thread.
         */
        @Override
        protected Exception doInBackground(Void... p) {
            Exception e = null;

            try {
                // After recreation the summaries are reloaded before the definition is looked up.
                if (restoring) {
                    InputHoundApplication.getFormManager().loadSummaries(false);
                }
                loadFormDefinition();
                loadFormInstance();
                optionListsMissing = buildFormFields();

            } catch (Exception buildEx) {
                e = buildEx;
            }

            return e;
        }

        @Override
        protected void onPostExecute(Exception buildException) {

            // The build-error dialog's positive answer finishes the activity.
            if (buildException != null) {
                progressDialog.dismiss();
                // Failed to build a form
                MessageDialog.show(EditBaseActivity.this, formErrorDialogId, R.string.record_error_build_form_instance, R.string.general_close);

                AnalyticsLogger.logError(EditBaseActivity.this, AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_PARSE, "Failed to build form instance", buildException);
                Log.e("FormsOnMobile", "Failed to build form instance", buildException);

            } else {
                // Form built ok

                // Check if we don't have an option list for one of the fields referenced in this form
                if (optionListsMissing) {
                    // Make sure dialog is closed
                    progressDialog.dismiss();
                    // Nulling the reference stops the second dismiss below. Even with lists
                    // missing, the toolbar and onFormReady still run beneath the sync prompt.
                    progressDialog = null;

                    MessageDialog.show(EditBaseActivity.this, syncOptionListsDialogId, R.string.sync_option_list_missing_message, R.string.general_login, R.string.general_cancel);
                }

                // The toolbar is set up before onFormReady, so the subclass sees toolbar,
                // exportList and formDefinition already in place.
                setupToolbar();
                onFormReady();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            // Send a photo taken intent if form was restored from photo taken as onActivityResult isn't triggered on restore
            if (restoringState == true) {
                if (photoUri != null) {
                    sendPhotoTakenBroadcast();
                }
                restoringState = false;
            }

        }
    }

    /**
     * Handles in-app requests for a photo. It stores the target URI and field id, then starts the
     * camera with EXTRA_OUTPUT so the image is written to that URI. The result comes back under
     * takePhotoRequestCode.
     */
    private class PhotoCaptureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ((intent != null) && "com.beardedhen.formhatcher.ACTION_TAKE_PHOTO".equals(intent.getAction())) {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                photoUri = intent.getParcelableExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI");
                photoFieldId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_FIELD_ID");
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePhotoIntent, takePhotoRequestCode);
            }
        }
    }

    /**
     * Returning false stops saveRecord before any collection or write. The argument is the asDraft
     * value of that save.
     */
    protected abstract boolean validateForm(boolean saveAsDraft);

    protected abstract void onEditModeChanged(boolean isEditing);

    protected abstract void onBarcodeScanned(String value);

    /**
     * Copies the UI values into formInstance. It is called before change checks, state saving,
     * exports and saves, so it must work whenever formInstance is set.
     */
    protected abstract void collectFormData();

    protected abstract void onFormReady();

}
