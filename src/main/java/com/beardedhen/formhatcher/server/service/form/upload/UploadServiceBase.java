/*
 * Shared base for the upload intent services. onCreate prepares the application context, server
 * host, and the form and upload-queue DAOs that subclasses use. The result helpers broadcast
 * ACTION_FORM_UPLOADED intents for the UI. uploadMediaFiles sends one request per queued upload
 * item that has a local file, and each reply reaches onMediaUploadSuccess or onUploadFailure
 * through MediaUploadListener. Those handlers act on private currentInstance and currentItem
 * fields set by uploadMediaFiles. Within this class a form is deleted locally only once its upload
 * queue is empty.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceMediaRequest;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public abstract class UploadServiceBase extends IntentService implements MediaUploadCallback {

    protected Context context;

    protected FormInstanceDao formInstanceDao;
    protected ImageSynchItemDao imageSynchItemDao;
    protected String hostUrl;

    public UploadServiceBase(String name) {
        super(name);
    }

    @Override
    public void onCreate()  {
        // The fields are set before super.onCreate, so they are ready before the worker thread
        // handles any intent. Subclasses must call this onCreate.
        context = getApplicationContext();
        hostUrl = AppPreferences.getServerHostUrl(context);
        formInstanceDao = new FormInstanceDao(context);
        imageSynchItemDao = new ImageSynchItemDao(context);
        super.onCreate();
    }

    protected void deleteAndNotify(int formInstanceId) throws SQLException {
        // If the delete throws, the exception propagates and no success broadcast is sent.
        formInstanceDao.delete(formInstanceId);
        broadcastUploadResult(formInstanceId, true, false);
    }

    /**
     * Every upload outcome for a form is reported through this one action. It carries the id, a
     * success flag and a timeout flag.
     */
    protected void broadcastUploadResult(int instanceId, boolean success, boolean timeout)  {
        /* notify UI of the upload result */
        Intent result = new Intent("com.beardedhen.formhatcher.ACTION_FORM_UPLOADED");
        result.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", instanceId);
        result.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_UPLOAD_SUCCESS", success);
        result.putExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", timeout);
        context.sendBroadcast(result);
    }

    protected void uploadMediaFiles(FormInstance formInstance) {
        // The callbacks read this private field, so it must be set before any media request is
        // sent.
        currentInstance = formInstance;

        try {
            List<ImageSynchItem> photos = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId());

            if (photos != null && photos.size() > 0) {

                for (ImageSynchItem item : photos) {

                    // currentItem holds whichever item was assigned last, and the success and
                    // failure handlers act on that item.
                    currentItem = item;
                    File localImage = FormFiles.getFormFile(context, formInstance, currentItem.getLocalFilename());

                    // Missing files are skipped without being removed from the queue. If every
                    // file is missing, no request is sent and the form is not deleted.
                    if (localImage == null || !localImage.exists())  {
                        continue;
                    }

                    UploadFormInstanceMediaRequest request = new UploadFormInstanceMediaRequest(
                            context,
                            formInstance,
                            currentItem.getLocalFilename(),
                            localImage,
                            "image/png");

                    RemoteRequestHandler requestHandler = new RemoteRequestHandler();
                    boolean enablePool = this.getResources().getBoolean(R.bool.api_connection_pooling);
                    // A null serialiser is passed, which matches MediaUploadListener's cast of the
                    // result to Void.
                    requestHandler.processRequest(context, request, new MediaUploadListener(this), null, false, true, enablePool);
                }
            }
            else {
                // No photos to upload so delete locally
                deleteAndNotify(formInstance.getId());
            }
        }
        catch (Exception ex) {
            Log.e("FormsOnMobile", "Error uploading form", ex);
            broadcastUploadResult(formInstance.getId(), false, false);
        }
    }

    private FormInstance currentInstance;
    private ImageSynchItem currentItem;

    /**
     * Removes the uploaded item from the upload queue; deletes the form once no items remain,
     * otherwise broadcasts the number of remaining items.
     */
    @Override
    public void onMediaUploadSuccess() {
        try {
            // The item is removed from the queue first, so the re-query below counts only what is
            // left.
            imageSynchItemDao.delete(currentItem);

            List<ImageSynchItem> photos = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, currentInstance.getId());

            // For example, with 3 items queued, one success leaves 2 and broadcasts a photo count
            // of 2. The success that removes the last item deletes the form instead.
            if (photos == null || photos.size() == 0)  {
                deleteAndNotify(currentInstance.getId());
            }
            else  {
                Intent resultIntent = new Intent("com.beardedhen.formhatcher.ACTION_PHOTOS_REMAINING_UPDATE");
                resultIntent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", currentInstance.getId());
                resultIntent.putExtra("com.beardedhen.formhatcher.EXTRA_PHOTO_COUNT", photos.size());
                context.sendBroadcast(resultIntent);
            }
        }
        catch (SQLException e)  {
            reportUploadError("Error uploading photo", e);
            broadcastUploadResult(currentInstance.getId(), false, false);
            Log.e("FormsOnMobile", "SQL error whilst processing photo upload success", e);
        }
    }

    @Override
    public void onUploadFailure(boolean timeout, boolean authFailure, String failCode) {

        if (!timeout)  {
            currentItem.incrementUploadFailureCount();
            try {
                // The form's stored failure count is written as 0 after a counted media failure,
                // while the item's own count is raised.
                formInstanceDao.updateUploadFailureCount(currentInstance.getId(), 0);
            } catch (SQLException e) {
                    Log.e("FormsOnMobile", "Failed to update form instance status after failed media file upload.", e);
            }
            try {
                // The item's incremented count is saved, keyed by both form id and item id.
                imageSynchItemDao.updateUploadFailureCount(currentInstance.getId(), currentItem.getId(), currentItem.getUploadFailureCount());
            } catch (SQLException e) {
                Log.e("FormsOnMobile", "Failed to update media file with uploaded failure count", e);
            }
        }

        if (authFailure)  {
            reportUploadError("Authentication error uploading photo", null);
        }
        else  {
            reportUploadError("Error uploading media file. HTTP status code " + failCode, null);
        }

        // The timeout flag here is the connection-error flag from MediaUploadListener.
        broadcastUploadResult(currentInstance.getId(), false, timeout);
    }

    private void reportUploadError(String description, Throwable ex) {
        AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.PHOTO_UPLOAD_ERROR, description, ex);
    }
}
