/*
 * Photo field built on the broadcast-driven base class. It hands display, storage and file
 * handling to a PhotoView that is bound in bindValueFields, which must run before any other
 * method. The photo-taken and image-updated hooks act only when the broadcast field id equals this
 * view's full data field name. A dismissed message id is passed on to PhotoView without that
 * check.
 */
package com.beardedhen.formhatcher.view;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.util.List;

public class PhotoCaptureView extends BroadcastingFormView<PhotoCapture> {

    private PhotoView photoView;

    public PhotoCaptureView(FragmentActivity activity, PhotoCapture component, FormInstance formInstance,
            ValueChangeListener c) {
        super(activity, component, formInstance, c, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.photo_capture_field;
    }

    @Override
    public String getDisplayedDbValue() {
        return photoView.getDisplayedDbValue();
    }

    @Override
    public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
        super.bindValueFields(editable, fields);

        // An empty label is hidden entirely instead of taking space.
        if (TextUtils.isEmpty(component.getLabel(getContext()))) {
            label.setVisibility(View.GONE);
        }

        photoView = (PhotoView) findViewById(R.id.photo_view);
        Long listIndex = getListIndex();
        // Only the first value field is given to the PhotoView, together with the list index of
        // this view.
        photoView.bind(activity, instance, component, listIndex, false, editable, fields.get(0));

        // apply styles
        ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
        // The container serves as both the styled edit view and its container.
        applyComponentStyle(this, container, container, component);
    }

    @Override
    public void setEditable(boolean editable) {
        photoView.deleteFiles(editable);
    }

    @Override
    public void releaseResources() {
        // The PhotoView clears its files before the base class unregisters the receivers.
        photoView.clearFiles();
        super.releaseResources();
    }

    @Override
    protected void onPhotoTaken(String fieldId, Uri uri) {
        if (getFullDataFieldName().equals(fieldId)) {
            // The photo file comes from the broadcast URI's path, which the base receiver has
            // already resized and possibly stamped.
            photoView.showImage(new File(uri.getPath()), true);
        }
    }

    @Override
    protected void onImageUpdated(String fieldId) {
        if (getFullDataFieldName().equals(fieldId)) {
            photoView.refresh();
        }
    }

    @Override
    protected void onFileDownloaded(String fileName) {
        // nothing
    }

    @Override
    protected void onMessageDismissed(String value) {
        // Every dismissed message id is passed on, and PhotoView decides whether it matches.
        photoView.clearIfMatches(value);
    }
}
