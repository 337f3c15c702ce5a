/*
 * Shows a form's sketch field as a thumbnail and opens a full-screen editor when the field is
 * tapped. bindValueFields reads the stored file name from the first value field and resolves it to
 * a file of the form instance. If no value was stored, it falls back to an image named in the form
 * definition. It also registers two broadcast receivers. A tap copies the current sketch into a
 * separate working file and starts the image viewer activity on that copy. When the viewer
 * broadcasts an update carrying this field's name, the receiver redraws the thumbnail from the
 * copy and records it as the saved sketch, whose name getDisplayedDbValue then reports.
 * releaseResources must run to unregister the receivers registered during binding.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.common.text.FileUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.ui.ImageViewerActivityPortrait;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SketchFieldView extends FormComponentView<SketchPad> {

    /**
     * File currently shown, either the stored value's file or a copy of the definition image; null
     * when neither exists.
     */
    private File sketchFile;
    /**
     * Working copy handed to the editor. It is created on the first tap and reused by later taps,
     * so repeated edits continue from the same file.
     */
    private File editSketchFile;
    private ImageView sketchImage;
    private ViewGroup editFieldContainer;
    /**
     * Redraws the thumbnail once a download for imageFileName has finished.
     */
    private FileDownloadReceiver fileDownloadReceiver;
    /**
     * Stored file name read at bind time; download broadcasts are matched against it.
     */
    private String imageFileName;
    /**
     * Set only when the editor reports an update for this field; from then on its name is the
     * value reported for storage.
     */
    private File savedSketch;
    private FontAwesomeText sketchPrompt;
    /**
     * Receives the editor's update broadcast and switches the display to the edited copy.
     */
    private ImageUpdateReceiver imageUpdateReceiver;

    public SketchFieldView(FragmentActivity activity, SketchPad field, FormInstance instance, ValueChangeListener listener) {
        super(activity, field, instance, listener, null);
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {
        super.bindValueFields(enabled, valueFields);

        sketchImage = (ImageView) findViewById(R.id.sketch_image);
        sketchPrompt = (FontAwesomeText)findViewById(R.id.sketch_prompt);

        imageUpdateReceiver = new ImageUpdateReceiver();
        editFieldContainer = (ViewGroup)findViewById(R.id.edit_field_container);
        // Each bind registers a new receiver instance; releaseResources unregisters whichever
        // instance is held in the field at that point.
        getContext().registerReceiver(imageUpdateReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_IMAGE_UPDATED"));

        fileDownloadReceiver = new FileDownloadReceiver();
        getContext().registerReceiver(fileDownloadReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED"));

        // valueFields must hold at least one entry, and index 0 carries the stored file name. If
        // that file is not yet on disk, setImage draws nothing and FileDownloadReceiver redraws it
        // after the download.
        imageFileName = valueFields.get(0).getFieldValue();
        if (!TextUtils.isEmpty(imageFileName)) {
            sketchFile = FormFiles.getFormFile(activity, instance, imageFileName);
            setImage(sketchFile);
        }

        // Runs after the stored-value lookup, so the definition image is used only when no stored
        // sketch was found.
        loadSketchImage();

        sketchPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Forwards prompt taps to the container's click handler, so both open the editor
                // the same way.
                editFieldContainer.callOnClick();
            }
        });

        sketchImage.setOnFocusChangeListener(this);
        editFieldContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                boolean isNewSketch = false;
                try {
                    // The original is copied only on the first tap, leaving sketchFile untouched
                    // while the editor writes to the copy.
                    if (editSketchFile == null) {
                        editSketchFile = FormFiles.createNewFormFile(getContext(), ".png", instance);
                        if (sketchFile != null) {
                            FileUtils.copyFile(sketchFile, editSketchFile);
                        }
                    }
                    // An empty working copy means there was nothing to copy, so the editor is told
                    // to start a new sketch.
                    if (FileUtils.isEmpty(editSketchFile)) {
                        isNewSketch = true;
                    }
                    if (editSketchFile != null) {
                        // Cropping is allowed only when the definition supplies no background
                        // image.
                        boolean allowCropping = TextUtils.isEmpty(component.getImageFilename());

                        Intent intent = new Intent(getContext(), ImageViewerActivityPortrait.class);
                        // The editor echoes this field name back in its update broadcast, and
                        // ImageUpdateReceiver matches it to pick the right field.
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID", getFullDataFieldName());
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_FILE", editSketchFile);
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_IS_CROPPING_ALLOWED", allowCropping);
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_IS_NEW_SKETCH", isNewSketch);
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_SIZE", component.getImageSize());
                        getContext().startActivity(intent);
                    }
                } catch (IOException e) {
                    // On an I/O failure while creating or copying the working file, the editor is
                    // not started.
                    Log.e("Quillpad", "Failed to create copy of audio file for editing", e);
                }

            }
        });
        applyComponentStyle(this, null, null, component);
    }

    /**
     * Used only when nothing was stored: the definition's image is copied into the instance's
     * files and displayed, so its copy's name becomes the reported value.
     */
    private void loadSketchImage() {
        //if no image loaded then check for an image in the def
        if (sketchFile == null && !TextUtils.isEmpty(component.getImageFilename())) {
            try {
                sketchFile = FormFiles.copyDefinitionToForm(activity, component.getImageFilename(), instance);
                setImage(sketchFile);
            } catch (IOException e) {
                Log.e("Quillpad", "Failed to read/resize sketch image", e);
            }
        }
    }

    /**
     * Decodes the file scaled to the display container's width in pixels, shows it and hides the
     * prompt. A null or missing file changes nothing and leaves the prompt visible.
     */
    private void setImage(File imageFile) {
        Context context = sketchImage.getContext();
        if (imageFile != null && imageFile.exists()) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.display_image_container_size);
            Bitmap bitmap = BitmapUtils.decodeScaledToWidth(imageFile.getAbsolutePath(), width, true);
            Log.i("Quillpad", "Sketch thumb width = " + bitmap.getWidth());
            Log.i("Quillpad", "Sketch thumb height = " + bitmap.getHeight());
            sketchImage.setImageBitmap(bitmap);
            sketchImage.invalidate();

            sketchPrompt.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sketch_field;
    }

    /**
     * Does nothing until an edit has been saved. Once it has, enabling editing deletes the
     * original shown file and disabling it deletes the edited copy.
     */
    @Override
    public void setEditable(boolean isEditable) {
        if (isEditable) {
            if (savedSketch != null) {
                if (sketchFile != null) {
                    sketchFile.delete();
                }
            }
        } else {
            if (savedSketch != null) {
                savedSketch.delete();
            }
        }
    }

    /**
     * Nulling each receiver after unregistering makes a second call a no-op.
     */
    @Override
    public void releaseResources() {
        if (imageUpdateReceiver != null) {
            getContext().unregisterReceiver(imageUpdateReceiver);
            imageUpdateReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            getContext().unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
    }

    /**
     * Returns a bare file name, not a path. An edited copy takes precedence over the original, and
     * the result is null when there is no sketch at all.
     */
    @Override
    public String getDisplayedDbValue() {
        String retVal = null;

        if (savedSketch != null) {
            retVal = savedSketch.getName();
        } else if (sketchFile != null) {
            retVal = sketchFile.getName();
        }
        return retVal;
    }

    /**
     * Covers a stored sketch that was missing at bind time: it is redrawn once a download with the
     * same destination name arrives.
     */
    private class FileDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String fileName = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME");
                if (fileName != null && fileName.equals(imageFileName)) {
                    setImage(sketchFile);
                }
            }
        }
    }

    /**
     * Ignores updates for other fields. A broadcast without a field id never matches, because the
     * comparison is made on this field's own name.
     */
    private class ImageUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String fieldId = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID");
                if (getFullDataFieldName().equals(fieldId)) {
                    setImage(editSketchFile);
                    // From here on, getDisplayedDbValue reports the edited copy's name instead of
                    // the original.
                    savedSketch = editSketchFile;
                }
            }
        }
    }

}
