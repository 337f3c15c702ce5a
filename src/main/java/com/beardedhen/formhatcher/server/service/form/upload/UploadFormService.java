/*
 * Handles one form upload per intent. It loads the form instance named by the form-id extra,
 * optionally exports it to PDF, and sends the form's JSON, its queued media files and any PDF
 * files in one multipart request. The server reply reaches onUploadSuccess or onUploadFailure
 * through UploadResultListener. On success the local form is deleted and the result is broadcast.
 * The exception is when upload-queue items still exist and the confirm flag is set: a confirmation
 * request is sent first, and ConfirmUploadListener routes its outcome to onUploadConfirmed or
 * onConfirmFailure. The currentInstance field carries the loaded form from onHandleIntent to these
 * handlers.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ExportTask;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.FormInstanceSerialiser;
import com.beardedhen.formhatcher.server.requests.PassThroughJsonSerialiser;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceMultipartRequest;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceRequest;
import com.beardedhen.formhatcher.server.requests.form.UploadResponse;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a single inspection form to the server together with its queued media files and, optionally, a PDF export.
 */
public class UploadFormService extends UploadServiceBase implements UploadConfirmCallback, UploadResultCallback {

    private static final String ACTION_NAME = "com.beardedhen.formhatcher.UPLOAD_SERVICE";

    /**
     * Passed to every request as its logMessages flag.
     */
    private static final boolean LOG_MESSAGES = true;

    public UploadFormService() {
        super(ACTION_NAME);
    }

    /**
     * This field is set in onHandleIntent and read by every response handler. It is separate from
     * the private field of the same name in UploadServiceBase, which the media callbacks use.
     */
    private FormInstance currentInstance;

    @Override
    public void onCreate()  {
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {

        RemoteRequestHandler requestHandler;

        try {
            // If the extra is missing, Bundle.getInt returns 0. If there are no extras at all, the
            // call throws and the error path below runs.
            int formId = intent.getExtras().getInt("com.beardedhen.formhatcher.EXTRA_FORM_ID");

            currentInstance = formInstanceDao.get(formId);
            List<File> pdfs = new ArrayList<File>();

            // The PDF step is controlled by a resource flag. It also needs the customer definition
            // to supply a PDF export definition, otherwise no PDF is produced.
            if (this.getResources().getBoolean(R.bool.upload_pdf))  {
                List<FormInstance> instances = new ArrayList<FormInstance>();
                instances.add(currentInstance);

                ExportDefinition ed = InputHoundApplication.getFormManager().getCustomerDefinition().getPdfExportDefinition();
                if (ed != null)  {
                    Log.e("FormsOnMobile", "Export filename: " + ed.getExportFilename(context, currentInstance));
                    ExportTask exportTask = ExportFactory.create(getApplicationContext(), false, ed,
                                                                currentInstance.getFormLabel(), instances);
                    // The export works on a one-element list holding only this form. Successful
                    // result URIs are added to pdfs, which is later handed to the multipart
                    // request.
                    exportTask.start(new ExportTask.ExportCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.w("FormsOnMobile", "Failed to create PDF for upload to server", e);
                        }

                        @Override
                        public void onSuccess(List<Uri> resultUriList) {
                            // A null result list adds nothing, so the request goes out without
                            // PDFs.
                            if (resultUriList != null)  {
                                for (Uri resultUri : resultUriList)  {
                                    pdfs.add(new File(resultUri.getPath()));
                                }
                            }
                        }

                        @Override
                        public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
                            // The export lays out the PDF using the form's own PDF definition,
                            // looked up by form label.
                            return InputHoundApplication.getFormManager().getPdfDefinition(currentInstance.getFormLabel());
                        }
                    }, false);
                }
            }

            /* upload form instance data */
            requestHandler = new RemoteRequestHandler();
            FormInstanceSerialiser uploadSerialiser = new FormInstanceSerialiser();
            String json = uploadSerialiser.toJson(context, currentInstance);
            // Only queued upload items whose file exists on disk are attached.
            List<File> mediaFiles = listMediaFiles(currentInstance);
            UploadFormInstanceMultipartRequest request = new UploadFormInstanceMultipartRequest(context, currentInstance, json, mediaFiles, pdfs);
            boolean enablePool = this.getResources().getBoolean(R.bool.api_connection_pooling);
            // UploadResultListener casts the serialiser's output to UploadResponse, so a
            // JSONSerialiser that produces one is needed here. The pooling flag comes from
            // resources.
            requestHandler.processRequest(context, request, new UploadResultListener(this), new JSONSerialiser(), false, LOG_MESSAGES, enablePool);
        }
        catch (Exception ex) {
            Log.e("FormsOnMobile", "Unable to read inspection", ex);

            reportUploadError("Failed to upload form", ex);

            // A failure broadcast is sent only when currentInstance is set. Without a form id, the
            // UI cannot be told which form failed.
            if (currentInstance != null) {
                broadcastUploadResult(currentInstance.getId(), false, false);
            }
        }
    }

    /**
     * Lists the existing local files of the media items queued for upload with this form instance.
     */
    private List<File> listMediaFiles(FormInstance instance) throws SQLException {
        List<File> files = new ArrayList<File>();
        // An empty or null query result gives an empty list, not null, so callers can pass it
        // straight to the request.
        List<ImageSynchItem> photos = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, instance.getId());

        if (photos != null && photos.size() > 0) {
            for (ImageSynchItem item : photos) {
                File localImage = FormFiles.getFormFile(context, instance, item.getLocalFilename());
                // Entries whose file is missing are left out of the upload but stay in the queue.
                if (localImage != null && localImage.exists())  {
                    files.add(localImage);
                }
            }
        }

        return files;
    }

    /**
     * Handles the server response to the form upload: on success the form is either deleted locally or,
     * if configured to, confirmed with the server first.
     */
    @Override
    public void onUploadSuccess(UploadResponse parsedResponse) {
        try {
            // Only an explicit SUCCESS status counts. A null response or any other status takes
            // the failure branch without touching the failure count.
            if (parsedResponse != null && parsedResponse.getUploadStatus() == UploadResponse.UploadStatus.SUCCESS) {

                ImageSynchItemDao photoDao = new ImageSynchItemDao(context);
                // The queue is counted again here rather than reusing mediaFiles. This decides
                // whether a confirmation round-trip is needed.
                long photoCount = photoDao.getCount(ImageSynchItem.SynchDirection.UPLOAD, currentInstance.getId());
                // For example, with 3 queued items and the confirm flag true,
                // requestUploadConfirmation runs. With the flag false, or with 0 items, the form
                // is deleted at once.
                if (photoCount > 0) {
                    // Photos remain, so confirm with the server first if configured to
                    if (context.getResources().getBoolean(R.bool.confirm_form_upload))  {
                        requestUploadConfirmation();
                    }
                    else {
                        trackUploadEvent();
                        deleteAndNotify(currentInstance.getId());
                    }
                } else {
                    trackUploadEvent();
                    // No photos so delete immediately
                    deleteAndNotify(currentInstance.getId());
                }
            }
            else  {
                // The error code is appended only when a response exists. For a null response
                // nothing is added to the message.
                Log.e("FormsOnMobile", "Failed to upload form instance: fail response from server" + (parsedResponse != null ? parsedResponse.getErrorCode() : ""));
                broadcastUploadResult(currentInstance.getId(), false, false);
            }
        }
        catch (SQLException e) {
            // An SQLException here can come from the count query or from the delete in
            // deleteAndNotify. Either way the UI gets a failure result.
            reportUploadError("Failed to upload form", e);
            Log.e("FormsOnMobile", "Failed to upload form instance", e);
            broadcastUploadResult(currentInstance.getId(), false, false);
        }
    }

    /**
     * Sends the second, confirming request for currentInstance. The form is deleted only when
     * ConfirmUploadListener reports success.
     */
    private void requestUploadConfirmation()  {
        /* upload form instance data */
        RemoteRequestHandler requestHandler;
        requestHandler = new RemoteRequestHandler();
        UploadFormInstanceRequest request = new UploadFormInstanceRequest(context, currentInstance, true);
        boolean enablePool = this.getResources().getBoolean(R.bool.api_connection_pooling);
        // PassThroughJsonSerialiser is used here. ConfirmUploadListener casts its result to
        // UploadResponse but ignores the value.
        requestHandler.processRequest(context, request, new ConfirmUploadListener(this), new PassThroughJsonSerialiser(), false, LOG_MESSAGES, enablePool);
    }

    /**
     * This method also overrides UploadServiceBase.onUploadFailure, because the signatures match.
     * Media-upload failures on this service therefore land here too, as do confirmation failures.
     */
    @Override
    public void onUploadFailure(boolean connectivityIssue, boolean authError, String statusCode) {
        // Connectivity failures are not counted. For example, an HTTP 500 without a connection
        // error raises a stored count of 2 to 3.
        if (!connectivityIssue)  {
            currentInstance.incrementUploadFailureCount();
            try {
                // The incremented count is saved right away, so the form's failure count survives
                // this service run.
                formInstanceDao.updateUploadFailureCount(currentInstance.getId(), currentInstance.getUploadFailureCount());
            } catch (SQLException e) {
                Log.e("FormsOnMobile", "Failed to update inspection with uploaded failure count", e);
            }
        }

        if (authError)  {
            reportUploadError("Authentication error uploading form", null);
        }
        else  {
            reportUploadError("Error uploading form. HTTP status code " + statusCode, null);
        }

        // The connectivity flag is passed on as the timeout extra, so the UI can tell a network
        // failure from a server rejection.
        broadcastUploadResult(currentInstance.getId(), false, connectivityIssue);
    }

    /**
     * Logs an analytics event for the uploaded form with its photo count and server host.
     */
    private void trackUploadEvent()  {
        // If the count query throws, photoCount stays 0 and no photoCount parameter is added, but
        // the event is still logged.
        long photoCount = 0;
        Map<String, String> eventParams = new HashMap<String, String>();
        try {
            ImageSynchItemDao photoDao = new ImageSynchItemDao(context);
            photoCount = photoDao.getCount(ImageSynchItem.SynchDirection.UPLOAD, currentInstance.getId());
            // The count is taken before any delete, so it reflects the items still queued for
            // upload.
            eventParams.put("photoCount", String.valueOf(photoCount));
        }
        catch (Exception ex)  {
            Log.e("FormsOnMobile", "Failed to get photo count for form instance id " + currentInstance.getId());
        }

        // The host is read fresh from preferences rather than from the hostUrl field set in
        // onCreate.
        String serverHost = AppPreferences.getServerHostUrl(context);
        if (currentInstance != null)  {
            eventParams.put("formLabel", currentInstance.getFormLabel());
        }

        eventParams.put("hostUrl", serverHost);
        AnalyticsLogger.logEventWithParams(context, AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_UPLOAD, eventParams);
    }

    /**
     * Logs under FORM_INSTANCE_UPLOAD_ERROR. The base class's private method of the same name logs
     * under PHOTO_UPLOAD_ERROR instead.
     */
    private void reportUploadError(String description, Throwable ex) {
        AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_UPLOAD_ERROR, description, ex);
    }

    @Override
    public void onUploadConfirmed() {
        // The analytics event is logged before the delete, so it is recorded even if deletion then
        // fails.
        trackUploadEvent();
        try {
            deleteAndNotify(currentInstance.getId());
        } catch (SQLException e) {
            reportUploadError("Failed to confirm upload of form", e);
            Log.e("FormsOnMobile", "Failed to confirm upload of form instance", e);
            broadcastUploadResult(currentInstance.getId(), false, false);
        }
    }

    @Override
    public void onConfirmFailure(boolean timeout, boolean authFailure, String failCode) {
        // Confirmation failures use the same counting, reporting and broadcast rules as a failed
        // form upload.
        onUploadFailure(timeout, authFailure, failCode);
    }
}
