/*
 * Form widget that shows one photo value field as a thumbnail and starts capture, editing or
 * clearing. bind records the value field, resolves its stored file name into photoFile and wires
 * three click handlers. Tapping with no photo broadcasts ACTION_TAKE_PHOTO with a new file's URI;
 * tapping an existing photo copies it once into editedFile, points the value field at the copy and
 * opens a landscape or portrait image viewer. The clear button only opens a confirmation dialog,
 * and the host later calls clearIfMatches with the field name to delete the copy and reset the
 * view.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.common.text.FileUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.ui.ImageViewerActivityLandscape;
import com.beardedhen.formhatcher.ui.ImageViewerActivityPortrait;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;

import java.io.File;

public class PhotoView extends FrameLayout {

    private ImageView photoImage;
    /**
     * File named by the stored value when bound, or adopted through showImage with isOriginalFile.
     */
    private File photoFile;
    /**
     * Working copy made on the first tap; later edits and refresh use it.
     */
    private File editedFile;
    /**
     * Field name awaiting a clear or delete confirmation; clearIfMatches acts only on this name.
     */
    private String pendingFieldName;
    private ViewGroup thumbnailContainer;
    private FontAwesomeText promptView;
    private FontAwesomeText clearButton;
    private ViewGroup imageFrame;
    private ComponentValueField valueField;

    public PhotoView(Context context) {
        super(context);
        initViews();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup imageModule = (ViewGroup) inflater.inflate(R.layout.photo_capture_value_field, this, false);
        photoImage = (ImageView) imageModule.findViewById(R.id.photo_image);
        imageFrame = (ViewGroup) imageModule.findViewById(R.id.photo_image_container);
        clearButton = (FontAwesomeText) imageModule.findViewById(R.id.photo_clear);
        promptView = (FontAwesomeText) imageModule.findViewById(R.id.photo_prompt);
        thumbnailContainer = (ViewGroup) imageModule.findViewById(R.id.image_container);

        addView(imageModule);
    }

    public void bind(final android.support.v4.app.FragmentActivity activity, final FormInstance dbInstance,
                     final PhotoCapture component, Long listIndex, final boolean deleteMode,
                     boolean editable, final ComponentValueField valueField) {
        this.valueField = valueField;
        // The value holds a file name, which FormFiles resolves against the form instance.
        String imageResourceName = valueField.getFieldValue();
        if (TextUtils.isEmpty(imageResourceName)) {
            showImage(null, false);
            // Both files are reset so nothing from an earlier binding of this view is reused.
            photoFile = null;
            editedFile = null;
        } else {
            // Get the full path for display
            photoFile = FormFiles.getFormFile(activity, dbInstance, imageResourceName);
            showImage(photoFile, false);
        }
        promptView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The prompt forwards to the thumbnail's handler so both start the same flow.
                thumbnailContainer.callOnClick();
            }
        });

        thumbnailContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The view takes focus before acting on the tap.
                PhotoView.this.setFocusable(true);
                PhotoView.this.setFocusableInTouchMode(true);
                PhotoView.this.requestFocus();
                try {
                    //If photo exists, copy it if a copy has not already been made
                    if (photoFile != null) {

                        //create a copy here and set it to editedFile
                        if (editedFile == null) {
                            // Only reached while editedFile is null, so repeat taps reopen the
                            // same copy and the original file is never edited.
                            File copy = FormFiles.createNewFormFile(getContext(), ".png", dbInstance);
                            try {
                                FileUtils.copyFile(photoFile, copy);
                            } catch (Exception copyEx) {
                                // On a failed copy the new file is deleted and the error rethrown,
                                // leaving editedFile null so the next tap tries again.
                                copy.delete();
                                throw copyEx;
                            }
                            editedFile = copy;
                        }

                        if (editedFile != null) {
                            // From here the stored value names the copy, not the original.
                            valueField.setFieldValue(editedFile.getName());

                            // Orientation comes from pixel size: 1600×1200 opens the landscape
                            // viewer, while a square image opens the portrait one, since the width
                            // is not strictly greater.
                            boolean isLandscape = BitmapUtils.getImageWidth(editedFile.getAbsolutePath()) >
                                    BitmapUtils.getImageHeight(editedFile.getAbsolutePath());
                            Intent imageEditor;
                            if (isLandscape) {
                                imageEditor = new Intent(getContext(), ImageViewerActivityLandscape
                                        .class);
                            } else {
                                imageEditor = new Intent(getContext(), ImageViewerActivityPortrait
                                        .class);
                            }
                            // A timestamp format on the component turns cropping off in the
                            // viewer.
                            boolean isFinalDraw = component.getTimestampFormatSpecifier() != null;
                            imageEditor.putExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID", getFullDataFieldName());
                            // The File is passed as a Serializable extra.
                            imageEditor.putExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_FILE", editedFile);
                            imageEditor.putExtra("com.beardedhen.formhatcher.EXTRA_IS_CROPPING_ALLOWED", !isFinalDraw);
                            imageEditor.putExtra("com.beardedhen.formhatcher.EXTRA_IS_NEW_SKETCH", false);
                            getContext().startActivity(imageEditor);
                        }
                    } else {
                        // The broadcast carries the URI of a new, empty form file for the capture
                        // and the field name the result belongs to.
                        Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_TAKE_PHOTO");
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI",
                                Uri.fromFile(
                                        FormFiles.createNewFormFile(
                                                getContext(), ".png", dbInstance))
                        );
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_FIELD_ID",
                                getFullDataFieldName());
                        getContext().sendBroadcast(intent);
                    }
                } catch (Exception ex) {
                }
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingFieldName = getFullDataFieldName();
                // deleteMode only picks the button and prompt texts.
                int positiveButtonId = deleteMode ? R.string.general_delete : R.string.general_clear;
                int promptId = deleteMode ? R.string.photo_delete_confirmation_prompt :
                        R.string.photo_clear_confirmation_prompt;
                // The dialog is keyed by the field name; the view itself stays unchanged until
                // clearIfMatches is called.
                MessageDialog.show(activity, pendingFieldName, promptId,
                        positiveButtonId, R.string.general_keep);
            }
        });
    }

    private String getFullDataFieldName() {
        return valueField.getFieldName();
    }

    public void refresh() {
        // Only an edited copy is redrawn; without one the view stays as it is.
        if (editedFile != null) {
            showImage(editedFile, false);
        }
    }

    public boolean clearIfMatches(String dataFieldName) {
        boolean cleared = false;
        // deleteFiles(false) deletes only the edited copy; the original file stays on disk, and
        // only the references to it are dropped.
        if (pendingFieldName != null && pendingFieldName.equals(dataFieldName)) {
            deleteFiles(false);
            showImage(null, false);
            photoFile = null;
            editedFile = null;
            cleared = true;
        }
        return cleared;
    }

    public void showImage(File imageFile, boolean isOriginalFile) {
        Context context = photoImage.getContext();
        // A null, missing or zero-length file shows the prompt instead of the image frame.
        if (imageFile == null || !imageFile.exists() || imageFile.length() <= 0) {
            promptView.setVisibility(View.VISIBLE);
            imageFrame.setVisibility(View.INVISIBLE);
        } else {
            // Passing isOriginalFile as true adopts the file as photoFile.
            if (isOriginalFile) {
                photoFile = imageFile;
            }
            // The bitmap is decoded scaled to the square display container size in pixels.
            int IMG_SIZE = context.getResources().
                    getDimensionPixelSize(R.dimen.display_image_container_size);

            Bitmap bitmap = BitmapUtils.decodeScaled(imageFile.getAbsolutePath(),
                    IMG_SIZE, IMG_SIZE, false);
            photoImage.setImageBitmap(bitmap);
            photoImage.invalidate();
            promptView.setVisibility(View.INVISIBLE);
            imageFrame.setVisibility(View.VISIBLE);
        }
    }

    public void deleteFiles(boolean clearCompletely) {
        // With clearCompletely the original is deleted only when an edited copy exists, and the
        // copy is kept; otherwise the copy is deleted; either way the references remain until
        // clearFiles.
        if (clearCompletely) {
            if (editedFile != null) {
                if (photoFile != null) {
                    photoFile.delete();
                }
            }
        } else // discard the edited copy
        {
            if (editedFile != null) {
                editedFile.delete();
            }
        }
    }

    public void clearFiles() {
        // References are dropped without deleting anything on disk.
        editedFile = null;
        photoFile = null;
    }

    public String getDisplayedDbValue() {
        String value = null;
        // The edited copy's name wins over the original's; with neither file the value is null.
        if (editedFile != null) {
            value = editedFile.getName();
        } else if (photoFile != null) {
            value = photoFile.getName();
        }
        return value;
    }
}
