/*
 * Runs on the IntentService worker thread and queues a separate UploadFormService start for each
 * form that the DAO returns for upload. Only forms in the COMPLETED or UPLOADING state are
 * started, each identified by its id in the form-id extra, and IntentService handles them one at a
 * time. Forms in any other state are only logged. If reading or starting fails, an all-forms
 * upload error broadcast is sent instead.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;

import java.util.List;

/**
 * App service which attempts to upload all locally completed inspection forms.
 */
public class UploadAllFormsService extends UploadServiceBase {

    private static final String ACTION_NAME = "com.beardedhen.formhatcher.UPLOAD_ALL_FORMS_SERVICE";

    public UploadAllFormsService() {
        // The name given to the IntentService base is used for its worker thread.
        super(ACTION_NAME);
    }

    @Override
    public void onCreate()  {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            List<FormInstance> completedForms = formInstanceDao.getAllForUpload();
            for (FormInstance instance : completedForms)  {

                // UPLOADING is included so that a form whose earlier attempt did not finish is
                // sent again.
                if (instance.getInspectionStatus() == FormListInstance.InspectionStatus.COMPLETED ||
                        instance.getInspectionStatus() == FormListInstance.InspectionStatus.UPLOADING)  {
                    Intent uploadIntent = new Intent(this, UploadFormService.class);
                    // UploadFormService reads this same extra key with getInt to find the form.
                    uploadIntent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", instance.getId());
                    startService(uploadIntent);
                }
                else  {
                    Log.e("FormsOnMobile", "Unhandled upload state for form instances: " + instance.getInspectionStatus().toString());
                }
            }
        } catch (Exception e) {
            // This also catches failures that occur after some uploads have already been started,
            // so the error broadcast does not mean that none were queued.
            Log.e("FormsOnMobile", "Unable to read inspections for upload", e);
            getApplicationContext().sendBroadcast(new Intent("com.beardedhen.formhatcher.ACTION_ALL_FORM_UPLOAD_ERROR"));
        }
    }
}
