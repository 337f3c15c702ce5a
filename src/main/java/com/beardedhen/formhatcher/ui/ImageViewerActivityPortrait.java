/*
 * Hosts an image editor where the user draws on, undoes, redoes, crops and saves an image file
 * passed in through the launching intent. onCreate reads the intent extras and loads the existing
 * image unless it is a new sketch. It also wires each button to the CropImageEditView and restores
 * the pen colour and size indices from AppPreferences. Confirm saves on a background SaveTask only
 * when the view reports changes, then broadcasts an image-updated event carrying the field id and
 * finishes. Cancel either leaves crop mode or, when there are unsaved changes, shows a discard
 * dialog whose answer arrives through DismissReceiver, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.beardedhen.formhatcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.beardedhen.common.text.FileUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.form.image.CropImageEditView;
import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.beardedhen.formhatcher.ui.dialog.WaitDialog;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Activity presented to allow viewing and editing of an image.
 */
public class ImageViewerActivityPortrait extends FragmentActivity {

    /**
     * Default for the image size extra when the caller supplies none; the value is passed
     * unchanged as both width and height to the save call.
     */
    private static final int NO_SIZE = -1;

    private Button confirmButton;
    private Button cancelButton;
    private FontAwesomeText penColourButton;
    private FontAwesomeText penSizeButton;
    private FontAwesomeText undoButton;
    private FontAwesomeText redoButton;
    private FontAwesomeText cropButton;
    private DismissReceiver dismissReceiver;
    private File imageFile;
    private int imageSize;
    private CropImageEditView editView;
    /**
     * True while crop mode is on. Only toggleCropping changes it; it decides what cancel does and
     * is handed to the save call.
     */
    private boolean cropping = false;
    /**
     * Random id of the discard dialog shown last. DismissReceiver finishes the activity only for a
     * broadcast carrying this id, so dismissals of other message dialogs are ignored.
     */
    private String dialogId;
    private String fieldId;
    private boolean isNewSketch;
    private WaitDialog loadingDialog;

    /**
     * Pen palette. The stored preference and the colour button's tag hold indices into this array,
     * not colour values.
     */
    private static final int[] PEN_COLOURS = new int[]{
        R.color.pen_red,
        R.color.pen_blue,
        R.color.pen_green,
        R.color.black,
        R.color.white,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer_dialog);

        fieldId = getIntent().getStringExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID");
        imageFile = (File) getIntent().getSerializableExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_FILE");
        isNewSketch = getIntent().getBooleanExtra("com.beardedhen.formhatcher.EXTRA_IS_NEW_SKETCH", false);
        imageSize = getIntent().getIntExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_SIZE", NO_SIZE);
        boolean canCrop = getIntent().getBooleanExtra("com.beardedhen.formhatcher.EXTRA_IS_CROPPING_ALLOWED", false);

        editView = (CropImageEditView) findViewById(R.id.photo_viewer_image);

        // Keeps the enabled state of the undo and redo buttons in step with the edit view's
        // history.
        editView.addUndoListener(new DrawableView.UndoListener() {
            @Override
            public void onUndoEnabledChange(boolean hasUndo) {
                undoButton.setEnabled(hasUndo);
            }

            @Override
            public void onRedoEnabledChange(boolean hasRedo) {
                redoButton.setEnabled(hasRedo);
            }
        });

        // An existing file is loaded only when this is not a new sketch and FileUtils does not
        // report it empty; otherwise the view starts blank.
        if (!isNewSketch && !FileUtils.isEmpty(imageFile)) {
            this.editView.setImage(imageFile.getAbsolutePath());
        }

        confirmButton = (Button) findViewById(R.id.photo_viewer_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unchanged image finishes without writing, so the file is left as it was and
                // no image-updated broadcast is sent.
                if (editView.isUpdated()) {
                    loadingDialog = WaitDialog.show(ImageViewerActivityPortrait.this, R.string.photo_save_prompt);
                    // The wait dialog is kept in loadingDialog so that onSaveResult can dismiss it
                    // once the save completes.
                    new SaveTask().execute((Void) null);
                } else {
                    ImageViewerActivityPortrait.this.finish();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.photo_viewer_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In crop mode, cancel only leaves crop mode: drawn edits are kept and the
                // activity stays open.
                if (!cropping) {
                    if (editView.isUpdated()) {
                        // A fresh id is made for each dialog shown, so an answer to an earlier
                        // dialog cannot match.
                        dialogId = UUID.randomUUID().toString();
                        MessageDialog.show(
                                ImageViewerActivityPortrait.this,
                                dialogId,
                                R.string.sketch_discard,
                                R.string.general_discard,
                                R.string.general_keep
                        );
                    } else {
                        ImageViewerActivityPortrait.this.finish();
                    }
                } else {
                    toggleCropping();
                }

            }
        });

        undoButton = (FontAwesomeText) findViewById(R.id.photo_viewer_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editView.undo();
            }
        });

        redoButton = (FontAwesomeText) findViewById(R.id.photo_viewer_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editView.redo();
            }
        });

        int penColour = AppPreferences.getCurrentPenColour(this);

        // A stored index outside the palette falls back to the first colour; for example, a stored
        // 7 with five colours becomes 0.
        if (penColour < 0 || penColour >= PEN_COLOURS.length) {
            penColour = 0;
        }

        int penColourValue = this.getResources().getColor(PEN_COLOURS[penColour]);

        penColourButton = (FontAwesomeText) findViewById(R.id.photo_viewer_pen_colour);
        // The tag holds the current palette index, which cycleColour reads back and advances.
        penColourButton.setTag(penColour);
        penColourButton.setTextColor(penColourValue);
        this.editView.setColour(penColourValue);

        penColourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleColour((FontAwesomeText) v);
            }
        });

        penSizeButton = (FontAwesomeText) findViewById(R.id.photo_viewer_pen_size);
        // The pen size icon is drawn in the pen colour too, so both pen buttons show the active
        // colour.
        penSizeButton.setTextColor(penColourValue);
        int penSize = AppPreferences.getCurrentPenSize(this);
        penSizeButton.setTag(penSize);

        // The same fallback for the size index: anything outside the PenSize range becomes SMALL.
        if (penSize < 0 || penSize >= PenSize.values().length) {
            penSize = 0;
        }

        PenSize selectedPenSize = PenSize.values()[penSize];
        // The icon's text size follows the pen size, so the button previews the stroke thickness.
        penSizeButton.setTextSize(this.getResources().getDimension(selectedPenSize.getSizeRes()));
        editView.setWidth(selectedPenSize.getStrokeWidth());

        penSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cyclePenSize((FontAwesomeText) v);
            }
        });


        cropButton = (FontAwesomeText) findViewById(R.id.photo_viewer_crop);
        // When cropping is not allowed the crop button is removed from the layout, so crop mode
        // can never be entered and cancel always acts as discard.
        if (canCrop) {
            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCropping();
                }
            });
        } else {
            cropButton.setVisibility(View.GONE);
        }

        dismissReceiver = new DismissReceiver();
        // Listens for the answer to the discard dialog shown by the cancel button.
        registerReceiver(dismissReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and reset keep the receiver from being unregistered twice.
        if (dismissReceiver != null) {
            unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
    }

    /**
     * Pairs each pen choice with the edit view's stroke width and the dimension used for the
     * button icon; declaration order sets the order in which taps cycle through them.
     */
    enum PenSize {
        SMALL(DrawableView.StrokeWidth.THIN, R.dimen.pen_size_small),
        MEDIUM(DrawableView.StrokeWidth.MEDIUM, R.dimen.pen_size_medium),
        LARGE(DrawableView.StrokeWidth.NORMAL, R.dimen.pen_size_large),
        EXTRA_LARGE(DrawableView.StrokeWidth.THICK, R.dimen.pen_size_extra_large);

        private DrawableView.StrokeWidth strokeWidth;
        private int sizeRes;

        PenSize(DrawableView.StrokeWidth strokeWidth, int sizeRes) {
            this.strokeWidth = strokeWidth;
            this.sizeRes = sizeRes;
        }

        public static PenSize next(PenSize current) {
            // Wraps around: from EXTRA_LARGE (ordinal 3), (3 + 1) % 4 = 0 gives SMALL.
            int next = (current.ordinal() + 1) % PenSize.values().length;
            return PenSize.values()[next];
        }

        public DrawableView.StrokeWidth getStrokeWidth() {
            return strokeWidth;
        }

        public int getSizeRes() {
            return this.sizeRes;
        }
    }

    /**
     * Advances the palette index held in the button's tag by one, wrapping; with five colours,
     * index 4 (white) goes to 0 (red). The new colour is applied to both pen buttons and the edit
     * view, and the index is stored so the next session starts with it.
     */
    private void cycleColour(FontAwesomeText butt) {
        int currentColour = (Integer) butt.getTag();
        int newColour = (currentColour + 1) % PEN_COLOURS.length;
        int newColourHex = this.getResources().getColor(PEN_COLOURS[newColour]);
        butt.setTextColor(newColourHex);
        butt.setTag(newColour);
        penSizeButton.setTextColor(newColourHex);
        this.editView.setColour(newColourHex);
        AppPreferences.setCurrentPenColour(this, newColour);
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Flips crop mode. Pen and history controls are hidden with INVISIBLE rather than GONE, so the
     * remaining buttons keep their places; confirm and cancel are relabelled crop/cancel in crop
     * mode and save/discard otherwise.
     */
    private void toggleCropping() {
        cropping = !cropping;

        editView.setCroppingMode(cropping);

        int penOptionVisibility = cropping ? View.INVISIBLE : View.VISIBLE;

        penColourButton.setVisibility(penOptionVisibility);
        penSizeButton.setVisibility(penOptionVisibility);
        undoButton.setVisibility(penOptionVisibility);
        redoButton.setVisibility(penOptionVisibility);

        int confirmResId = cropping ? R.string.image_crop : R.string.general_save;
        int cancelResId = cropping ? R.string.general_cancel : R.string.general_discard;
        confirmButton.setText(confirmResId);
        cancelButton.setText(cancelResId);
    }

    /**
     * Reads the size index from the tag, steps to the next PenSize, then updates the icon size,
     * the tag, the stroke width and the stored preference. The icon colour is re-read from the
     * stored colour preference.
     */
    private void cyclePenSize(FontAwesomeText button) {

        int thicknessIndex = (Integer) button.getTag();
        PenSize newPenSize = PenSize.next(PenSize.values()[thicknessIndex]);
        button.setTextSize(this.getResources().getDimension(newPenSize.getSizeRes()));
        button.setTag(newPenSize.ordinal());
        int penColour = AppPreferences.getCurrentPenColour(this);
        int penColourHex = this.getResources().getColor(PEN_COLOURS[penColour]);
        button.setTextColor(penColourHex);
        this.editView.setWidth(newPenSize.getStrokeWidth());
        AppPreferences.setCurrentPenSize(this, newPenSize.ordinal());
    }

    /**
     * Writes the edited image off the UI thread, then reports the outcome back on the UI thread
     * through onPostExecute.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return saveImage(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }

        protected Boolean saveImage(Void... voids) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                // Writes the image at imageSize for both width and height, passing along whether
                // crop mode is on.
                editView.save(fileOutputStream, imageSize, imageSize, cropping);
            } catch (Exception e) {
                // Any exception from opening or writing the file is logged and reported as a
                // failed save.
                Log.e("BeardedHen", "Failed to save photo", e);
                return false;
            }
            return true;
        }

        protected void onSaveResult(Boolean result) {
            // The wait dialog is dismissed before either outcome is handled.
            loadingDialog.dismiss();

            // Only a successful save broadcasts ACTION_IMAGE_UPDATED with the field id; a failed
            // save finishes without any broadcast.
            if (result == Boolean.TRUE) {
                Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_IMAGE_UPDATED");
                intent.putExtra("com.beardedhen.formhatcher.EXTRA_FIELD_ID", fieldId);
                sendBroadcast(intent);
                ImageViewerActivityPortrait.this.finish();
            } else {
                ImageViewerActivityPortrait.this.finish();
            }
        }

    }

    /**
     * Receives dismissal broadcasts from message dialogs and closes the editor when the user
     * confirms the discard.
     */
    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID");
            boolean success = intent.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS", false);

            // Finishes only when the broadcast's success flag is set (it defaults to false) and
            // its id matches the dialog shown here.
            if (success && id.equals(dialogId)) {
                ImageViewerActivityPortrait.this.finish();
            }
        }
    }


}
