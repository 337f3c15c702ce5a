/*
 * Abstract base for form field views that react to app-wide broadcasts: a photo taken, an image
 * updated, a file downloaded and a message dialog dismissed. The full constructor registers one
 * receiver per action on the view's context, and releaseResources unregisters them. Every live
 * instance receives every matching broadcast, so each instance filters by field id, either in the
 * receiver or in the subclass hook. For a photo, the receiver first resizes the image file in
 * place and may stamp it with the time. Only then does it hand the file to the subclass through
 * onPhotoTaken.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class BroadcastingFormView<T extends FormComponent> extends FormComponentView<T> {

    /**
     * Scale argument passed to addWatermark for the timestamp: 0.3 for landscape images and 0.5
     * for portrait ones.
     */
    private static final float SCALE_PORTRAIT = 0.5f;
    private static final float SCALE_LANDSCAPE = 0.3f;

    /**
     * Each receiver field is non-null only between registration in the full constructor and the
     * first releaseResources call.
     */
    private PhotoTakenReceiver rcvrPhotoTaken;
    private ImageUpdatedReceiver rcvrImageUpdated;
    private FileDownloadReceiver rcvrFileDownload;
    private MessageDialogReceiver rcvrMessageDismissed;

    public BroadcastingFormView(Context context) {
        super(context);
    }

    public BroadcastingFormView(FragmentActivity activity, T component, FormInstance instance,
            ValueChangeListener cl, ValidationListener vl) {
        super(activity, component, instance, cl, vl);
        // Registration happens only in this constructor, so views made with the Context-only
        // constructor hold null receivers and releaseResources skips them.
        registerReceivers();
    }

    /**
     * Each receiver matches one action string, and all four stay registered until releaseResources
     * runs.
     */
    private void registerReceivers() {

        rcvrPhotoTaken = new PhotoTakenReceiver();
        IntentFilter photoTakenFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_PHOTO_TAKEN");
        getContext().registerReceiver(rcvrPhotoTaken, photoTakenFilter);

        rcvrImageUpdated = new ImageUpdatedReceiver();
        IntentFilter imageUpdatedFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_IMAGE_UPDATED");
        getContext().registerReceiver(rcvrImageUpdated, imageUpdatedFilter);

        rcvrFileDownload = new FileDownloadReceiver();
        IntentFilter fileDownloadFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED");
        getContext().registerReceiver(rcvrFileDownload, fileDownloadFilter);

        rcvrMessageDismissed = new MessageDialogReceiver();
        IntentFilter messageSuccessFilter = new IntentFilter("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED");
        getContext().registerReceiver(rcvrMessageDismissed, messageSuccessFilter);
    }

    /**
     * Each receiver is unregistered at most once and then nulled, so a second call does nothing
     * instead of making unregisterReceiver throw for an unknown receiver.
     */
    @Override
    public void releaseResources() {
        if (rcvrPhotoTaken != null) {
            getContext().unregisterReceiver(rcvrPhotoTaken);
            rcvrPhotoTaken = null;
        }

        if (rcvrImageUpdated != null) {
            getContext().unregisterReceiver(rcvrImageUpdated);
            rcvrImageUpdated = null;
        }

        if (rcvrFileDownload != null) {
            getContext().unregisterReceiver(rcvrFileDownload);
            rcvrFileDownload = null;
        }

        if (rcvrMessageDismissed != null) {
            getContext().unregisterReceiver(rcvrMessageDismissed);
            rcvrMessageDismissed = null;
        }
    }

    /**
     * Linear search by exact field name that returns the first match. It returns null when
     * valueFields is unset, when no name matches or when dbFieldName is null.
     */
    protected ComponentValueField findValueField(String dbFieldName) {

        if (valueFields != null) {
            for (ComponentValueField cf : valueFields) {
                if (cf.getFieldName().equals(dbFieldName)) {
                    return cf;
                }
            }
        }
        return null;
    }

    private class PhotoTakenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            String fieldId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_FIELD_ID");
            // Photo broadcasts for fields that are not bound to this view are ignored, because
            // every instance receives them.
            if (findValueField(fieldId) == null) {
                return;
            }
            Uri photoUri = intent.getParcelableExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI");
            // The URI's path is treated as a local file, which is then rewritten in place below.
            File imageFile = new File(photoUri.getPath());

            PhotoCapture photoCaptureBinding = (PhotoCapture) component;
            // The same size is used for both width and height limits.
            int size = photoCaptureBinding.getImageSize();
            
            try {

                // resize
                BitmapUtils.resizeAndSaveWithQuality(imageFile.getPath(), size, size, 100);

                // check if timestamp is required (if a format has been specified)
                SimpleDateFormat sdf = photoCaptureBinding.getTimestampFormatSpecifier();
                // A timestamp is added only when the component supplies a format.
                if (sdf != null) {

                    // get an up-to-date stamp and add to the image file
                    String timeStamp = sdf.format(Calendar.getInstance().getTime());
                    Bitmap bm = BitmapUtils.decodeFile(imageFile.getPath());

                    // Only width strictly greater than height counts as landscape, so a square
                    // image uses the portrait scale.
                    boolean landscape = (bm.getWidth() > bm.getHeight());
                    float scale = landscape ? SCALE_LANDSCAPE : SCALE_PORTRAIT;
                    Bitmap b2 = BitmapUtils.addWatermark(bm, timeStamp, scale, Color.YELLOW);
                    // Overwrites the resized file with the watermarked image as a JPEG at quality
                    // 100.
                    b2.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(imageFile));
                }
            } catch (FileNotFoundException e) {
                // The failure is only printed, and the subclass is still notified below with the
                // same URI.
                e.printStackTrace();
            }

            // Reached after every photo broadcast for a bound field, whether or not resizing and
            // stamping succeeded.
            onPhotoTaken(fieldId, photoUri); 
        }
    }

    protected abstract void onPhotoTaken(String fieldId, Uri photoUri);

    private class ImageUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                // get params
                String dataFieldName = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID");

                // No field filtering happens here; the subclass must compare fieldId with its own
                // field.
                onImageUpdated(dataFieldName);
            }
        }
    }

    protected abstract void onImageUpdated(String fieldId);

    private class FileDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String fileName = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME");
                // Only the destination file name is forwarded, and every instance receives it.
                onFileDownloaded(fileName);
            }
        }
    }

    protected abstract void onFileDownloaded(String fileName);

    private class MessageDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID");
            // A missing success extra reads as false, so the hook runs only when the sender
            // explicitly marks success.
            boolean success = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", false);

            if (success) {
                onMessageDismissed(msgId);
            }
        }
    }

    protected abstract void onMessageDismissed(String value);
}
