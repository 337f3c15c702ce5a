/*
 * Loads the job files bundled in the app's "jobs" asset folder into the local form instance store.
 * The text of each file name before its last underscore is taken as a form definition name. Files
 * whose definition the form manager knows are deserialised as form instances, marked as downloaded
 * and added through the DAO; the others are logged and skipped. A failure on one file is logged
 * and does not stop the remaining files.
 */
package com.beardedhen.formhatcher.jobs;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.server.requests.form.FormInstanceJsonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JobImporter {

    public static void importBundledJobs(Context context) throws Exception {
        String[] fileNames = context.getResources().getAssets().list("jobs");
        FormInstanceDao formInstanceDao = new FormInstanceDao(context);
        AssetManager assets = context.getAssets();

        List<JobEntry> jobEntries = new ArrayList<JobEntry>();

        if (fileNames != null) {
            for (String fileName : fileNames) {
                try {
                    // The definition name is everything before the last underscore, so
                    // "inspection_1.json" gives "inspection"; a name with no underscore (index -1)
                    // or with its only underscore first (index 0) is not queued.
                    int index = fileName.lastIndexOf("_");
                    if (index > 0) {
                        String definitionName = fileName.substring(0, index);
                        jobEntries.add(new JobEntry(definitionName, fileName));
                    }
                } catch (Exception e) {}
            }
        }
        if (jobEntries != null) {
            for (JobEntry entry : jobEntries) {
                InputStream is = null;
                try {
                    // The deserialiser is built for the definition name, so a job is read only
                    // once that definition is found.
                    if (InputHoundApplication.getFormManager().findDefinition(entry.definitionName) != null) {
                        FormInstanceJsonSerialiser formInstanceDeserialiser = new FormInstanceJsonSerialiser(entry.definitionName);
                        is = assets.open("jobs/" + entry.fileName);
                        FormInstance formInstance = formInstanceDeserialiser.read(is, FormInstance.class);
                        // The status is set after reading, so every imported job is stored as
                        // DOWNLOADED whatever status the file held.
                        formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DOWNLOADED);
                        formInstanceDao.add(formInstance);
                    } else {
                        Log.i("FormsOnMobile", "Ignoring job '" + entry.fileName + "' since its definition is not present.");
                    }
                } catch (Exception e) {
                    Log.w("FormsOnMobile", "Failed to app test job", e);
                } finally {
                    // The stream is closed whether reading succeeded or failed, and an error on
                    // close is ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
    }

    private static class JobEntry {
        private String definitionName;
        private String fileName;

        public JobEntry(String definitionName, String fileName) {
            this.definitionName = definitionName;
            this.fileName = fileName;
        }
    }
}
