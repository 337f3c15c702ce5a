/*
 * Captures a signature into an ImageEditView and saves it as a PNG among the form's files, storing
 * only the file name as the field value. bindValueFields loads any saved image, sets up the clear
 * button and, in full-screen mode, launches a capture activity with a new file path instead of
 * drawing in place. Two broadcast receivers registered there link back the capture result and the
 * clear confirmation; releaseResources must run to unregister them. getDisplayedDbValue writes a
 * changed drawing to pendingFile, and setEditable then deletes either the older saved file or the
 * pending one.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.form.image.ImageEditView;
import com.beardedhen.formhatcher.ui.SignatureCaptureActivity;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class SignatureFieldView extends FormComponentView<SignaturePanel> {

    /**
     * Pixel size passed to the image save in getDisplayedDbValue.
     */
    private static final int SAVE_WIDTH = 600;
    private static final int SAVE_HEIGHT = 300;

    /**
     * pendingFile holds a newly written signature; savedFile is the file named by the bound field
     * value.
     */
    private File pendingFile;
    private File savedFile;

    /**
     * Path handed to the capture activity; an update broadcast is accepted only for this exact
     * path.
     */
    private String capturedPath;

    /**
     * Random id of the open clear confirmation, matched against dismissal broadcasts so that other
     * dialogs cannot clear this field.
     */
    private String dialogId;

    private ImageEditView signatureView;

    private boolean fullScreen;

    private DialogDismissedReceiver dismissReceiver;

    private SignatureUpdatedReceiver updateReceiver;

    public SignatureFieldView(android.support.v4.app.FragmentActivity activity,
                              SignaturePanel component,
                              FormInstance instance,
                              ValueChangeListener valueChangeListener) {
        super(activity, component, instance, valueChangeListener, null);
    }

    @Override
    public int getLayoutId() {
        return component.isVerticalOrientation() ? R.layout.signature_field_vertical :
                R.layout.signature_field_horizontal;
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {

        super.bindValueFields(enabled, valueFields);

        ViewGroup root = (ViewGroup) findViewById(R.id.signature_field_container);
        FontAwesomeText clearButton = (FontAwesomeText) findViewById(R.id.signature_clear);

        signatureView = (ImageEditView) findViewById(R.id.signature_image);

        dismissReceiver = new DialogDismissedReceiver();
        // Receivers are registered on the activity on every bind and stay active until
        // releaseResources.
        activity.registerReceiver(dismissReceiver,
                new IntentFilter("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED"));

        updateReceiver = new SignatureUpdatedReceiver();
        activity.registerReceiver(updateReceiver,
                new IntentFilter("com.beardedhen.formhatcher.ACTION_SIGNATURE_UPDATED"));

        Resources resources = getContext().getResources();
        // Full-screen capture applies when either the resource flag or the component asks for it.
        fullScreen = resources.getBoolean(R.bool.signature_full_screen_capture) ||
                component.isExpandForInput();

        if (fullScreen) {

            // In-place drawing is off; a click opens the capture activity instead.
            signatureView.disableTouchEvents();

            // We need to get the full screen view to listen to this
            signatureView.setPromptText(
                    getContext().getString(R.string.signature_prompt_touch_to_sign));

            signatureView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    SignatureFieldView.this.setFocusable(true);
                    SignatureFieldView.this.setFocusableInTouchMode(true);
                    SignatureFieldView.this.requestFocus();

                    try {
                        // A fresh PNG file is created for each capture and its path kept for the
                        // update broadcast. If creating it fails, an error dialog is shown and no
                        // activity starts.
                        File file = FormFiles.createNewFormFile(getContext(), ".png", instance);
                        capturedPath = file.getAbsolutePath();

                        Intent intent = new Intent(getContext(), SignatureCaptureActivity.class);
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME",
                                capturedPath);

                        if (component.getOverlayLabel() != null) {
                            intent.putExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL",
                                    component.getOverlayLabel());
                        }
                        getContext().startActivity(intent);
                    } catch (IOException e) {
                        MessageDialog.show(activity, R.string.signature_create_erorr, R.string.general_close);
                    }
                }
            });
        } else {
            signatureView.setPromptText(
                    getContext().getString(R.string.signature_prompt_sign_here));
        }

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new id per prompt means only the latest confirmation can clear the signature.
                dialogId = UUID.randomUUID().toString();

                MessageDialog.show(activity, dialogId,
                        R.string.signature_delete_confirmation_prompt,
                        R.string.general_clear, R.string.general_keep);
            }
        });

        label.setText(component.getLabel(getContext()));
        signatureView.setWidth(DrawableView.StrokeWidth.THIN);

        // Only the first value field is used; it holds a file name within the form's files.
        String value = valueFields.get(0).getFieldValue();

        if (!TextUtils.isEmpty(value)) {
            savedFile = FormFiles.getFormFile(activity, instance, value);
            signatureView.setImage(savedFile.getAbsolutePath());
        }

        applyComponentStyle(this, signatureView, root, component);
    }

    @Override
    public void setEditable(boolean enabled) {

        if (enabled) {
            // When a new signature has been written, the previously saved file is deleted.
            if (pendingFile != null && savedFile != null) {
                savedFile.delete();
            }
        } else {
            if (pendingFile != null) {
                // We need to make sure any pending changes are deleted
                pendingFile.delete();
                pendingFile = null;
            }
        }
    }

    @Override
    public void releaseResources() {

        if (dismissReceiver != null) {
            // Nulling each receiver lets a second call skip the unregister.
            activity.unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }

        if (updateReceiver != null) {
            activity.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

    }

    @Override
    public String getDisplayedDbValue() {

        String value = "";

        // Each call while the image is marked updated writes it again, reusing the same pending
        // file.
        if (signatureView.isUpdated()) {

            try {

                if (pendingFile == null) {
                    pendingFile = FormFiles.createNewFormFile(activity, ".png", instance);
                }

                // Save the signature as a new file...
                File file = new File(pendingFile.getPath());

                FileOutputStream out = new FileOutputStream(file);
                // On a save error the pending file is discarded and not returned.
                signatureView.save(out, SAVE_WIDTH, SAVE_HEIGHT, false);

            } catch (Exception e) {
                if (pendingFile != null) {
                    pendingFile.delete();
                    pendingFile = null;
                }
            }
        }

        // The pending file takes priority over the saved one; with neither, the value is an empty
        // string.
        if (pendingFile != null) {
            value = pendingFile.getName();
        } else if (savedFile != null) {
            value = savedFile.getName();
        }

        return value;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (!hasFocus && component.getOverlayLabel() != null) {
        }
        super.onFocusChange(view, hasFocus);
    }

    private class SignatureUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String filename = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME");

            // Broadcasts for other paths, such as another signature field's capture, are ignored.
            if (filename != null && filename.equals(capturedPath)) {
                signatureView.setImage(capturedPath);
                // Marking it updated makes the next getDisplayedDbValue write it to pendingFile.
                signatureView.markUpdated();
            }
        }
    }

    private class DialogDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String id = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID");
            boolean confirmed = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", false);

            // Requires a confirmed dismissal of this field's own dialog.
            if (confirmed && dialogId != null && dialogId.equals(id)) {

                // References are dropped without deleting files, so getDisplayedDbValue returns an
                // empty string unless a new signature is marked updated.
                pendingFile = null;
                savedFile = null;
                signatureView.clear();
            }
        }
    }


}
