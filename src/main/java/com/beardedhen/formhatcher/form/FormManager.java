/*
 * Persists form instances through the instance and list DAOs and keeps each form's file directory
 * in step. Creating, saving and updating all normalise list field names first, and updating also
 * sets the update time. Creation can also add the new form's label value as an option in a parent
 * option list, both in the database and in the in-memory lists, and clears cached options on the
 * definition. Deletion removes database rows before files, and file errors are logged rather than
 * thrown.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.builder.FormImageBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.service.form.download.DownloadMediaService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class FormManager {
    private Context context;
    private FormInstanceDao formInstanceDao;
    private FormListInstanceDao formListInstanceDao;

    public FormManager(Context context) {
        this.context = context;
        formInstanceDao = new FormInstanceDao(context);
        formListInstanceDao = new FormListInstanceDao(context);
    }

    /**
     * Locally created forms are not reinspections. The directory rename happens after the insert,
     * and a failed rename is only logged, so the database row stays.
     */
    public FormInstance createForm(FormInstance formInstance) throws SQLException {
        FormInstance instance = createNewForm(formInstance, false);
        // Rename the new form's directory
        try {
            FormFiles.renameNewFormDirectory(context, instance);
        } catch (IOException e) {
            Log.w("FormsOnMobile", "Failed to rename directory");
        }
        return instance;
    }

    /**
     * Forms from the server are marked as reinspections, and no directory rename is done.
     */
    public FormInstance createFormFromServer(FormInstance formInstance) throws SQLException {
        return createNewForm(formInstance, true);
    }

    /**
     * Returns the result of the DAO add, after the option-list changes have already been written.
     */
    private FormInstance createNewForm(FormInstance formInstance, boolean isReinspection) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields());
        formInstance.setReinspection(isReinspection);

        FormDefinition definition = formInstance.getDefinition();
        TextField textField = definition.getParentLabelField();
        // Runs only when the definition has a text field tied to a parent option list and the new
        // form gives that field a value. The value becomes an option whose parent is the form's
        // generated id.
        if (textField != null) {
            // Add a new option
            String fieldValue = formInstance.getFieldValue(textField.getDataFieldName());
            if (!TextUtils.isEmpty(fieldValue)) {
                String listName = textField.getParentOptionList();
                String parentId = formInstance.getGeneratedId();
                OptionListDao optionListDao = new OptionListDao(context);
                OptionListItem optionListItem = new OptionListItem(fieldValue, parentId);
                optionListDao.addItem(listName, optionListItem);

                // Add to in-memory list
                InputHoundApplication.getFormManager().addOptionToList(definition.getFormLabel(), listName, optionListItem);
                // Clear option on current form
                definition.clearOptionsList(listName);
            }
        }

        return formInstanceDao.add(formInstance);
    }

    public void saveForm(FormInstance formInstance) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields());
        formInstanceDao.add(formInstance);
    }

    public void updateForm(FormInstance formInstance) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields());
        formInstance.setUpdateTimestamp(new Date());
        formInstanceDao.update(formInstance);
    }

    /**
     * List rows are deleted in one DAO call before the per-form directories. A directory that
     * fails to delete is logged, and the loop continues.
     */
    public void deleteForms(List<FormListInstance> selectedForms) throws SQLException {
        if (selectedForms != null) {
            formListInstanceDao.delete(selectedForms);
            for (FormListInstance selectedForm : selectedForms) {
                // Delete directory
                try {
                    FormFiles.deleteFormFiles(context, selectedForm.getId());
                } catch (IOException e) {
                    Log.w("FormsOnMobile", "Failed to delete form directory", e);
                }
            }
        }
    }

    public void deleteForm(FormInstance formInstance) throws SQLException {

        if (formInstance != null) {
            formInstanceDao.delete(formInstance);

            try {
                FormFiles.deleteFormFiles(context, formInstance.getId());
            } catch (IOException e) {
                AnalyticsLogger.logError(context, AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_FILE_DELETION_ERROR, "Form Instance file deletion error", e);
                Log.w("Failed to delete form", e);
            }
        }
    }

    public List<FormInstanceDao.FormInstanceReportSummary> getFormInstanceSummaries(FormListInstance.InspectionBox inspectionBox) throws SQLException {
        return formInstanceDao.getFormInstanceReportSummaries(inspectionBox);
    }

    /**
     * Queues a download item and starts the media download service for every image
     * of the given form, then points each image field at its new local file.
     */
    public void downloadImages(FormInstance formInstance) throws Exception {
        List<FormField> imageList = new FormImageBuilder(context, formInstance).getFormImages();
        if (imageList != null) {
            ImageSynchItemDao imageSynchItemDao = new ImageSynchItemDao(context);
            for (FormField ff : imageList) {
                // Image fields with no value have nothing to download and are skipped.
                if (TextUtils.isEmpty(ff.getFieldValue())) {
                    continue;
                }
                // Get a new file to create
                File imageFile = FormFiles.createNewFormFile(context, ".png", formInstance);
                // Create Image Synch Download Item
                ImageSynchItem imageSynchItem = new ImageSynchItem(formInstance.getFormLabel(), formInstance.getId().intValue(), ImageSynchItem.SynchDirection.DOWNLOAD,
                        imageFile.getName(), ff.getFieldValue(), ff.getFieldName());
                // The item is stored before the service starts, so the intent can carry its id.
                imageSynchItemDao.add(imageSynchItem);
                // Invoke Image Download Service
                Intent intent = new Intent(context, DownloadMediaService.class);
                intent.putExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_ID", imageSynchItem.getId());
                context.startService(intent);

                // Now change image field name
                ff.setFieldValue(imageFile.getName());
                formInstance.updateField(ff);
            }
            // A single update after the loop saves all changed fields. It also runs when every
            // image was skipped.
            formInstanceDao.update(formInstance);
        }
    }

}
