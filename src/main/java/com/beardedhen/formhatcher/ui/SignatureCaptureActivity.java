/*
 * Lets the user draw a signature, writes it as an image to the file path given in the launching
 * intent, broadcasts ACTION_SIGNATURE_UPDATED with that path and closes. Clearing goes through a
 * confirmation dialog whose random id is kept in clearToken and matched in onPositiveClick. When
 * an overlay label is supplied, saving takes two taps: the first shows a text field and locks the
 * drawing, and the second saves with the typed text. Any exception while saving shows an error
 * dialog and leaves the activity open.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.form.image.ImageEditView;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Activity that captures a signature and saves it as an image to a file
 */
public class SignatureCaptureActivity extends FragmentActivity implements MessageDialog.MessageListener {
    /**
     * Width and height handed to signatureView.save on both save paths, with or without overlay
     * text.
     */
    private static final int SAVE_WIDTH = 600;
    private static final int SAVE_HEIGHT = 300;
    /**
     * Destination path from the intent extra, reused as the broadcast extra so receivers know
     * which file changed; if the extra is missing it is null, new File(null) throws, and the save
     * handler's catch turns that into the error dialog.
     */
    private String signatureFilename;
    /**
     * Id of the latest clear-confirmation dialog; null until the clear button is first tapped, so
     * before that no dialog id can equal it.
     */
    private String clearToken;
    /**
     * Null when the intent has no overlay label extra, which selects the one-tap save path below.
     */
    private String overlayLabel;
    private ImageEditView signatureView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);

        signatureFilename = getIntent().getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME");
        if(getIntent().hasExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL")){
            overlayLabel = getIntent().getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL");
        }

        signatureView = (ImageEditView) findViewById(R.id.signature_image);
        signatureView.setWidth(DrawableView.StrokeWidth.MEDIUM);
        signatureView.setPromptText(getString(R.string.signature_prompt_sign_here));

        ImageView clearBtn = (ImageView) findViewById(R.id.signature_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm clear request
                clearToken = UUID.randomUUID().toString();
                MessageDialog.show(
                    SignatureCaptureActivity.this,
                    clearToken,
                    R.string.signature_delete_confirmation_prompt,
                    R.string.general_clear,
                    R.string.general_keep
                );
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button saveBtn = (Button) findViewById(R.id.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception in either save path, including FileNotFoundException from opening
                // the output stream, reaches the catch below, which shows an error dialog instead
                // of finishing.
                try {
                    // When nothing was drawn the activity closes without writing the file or
                    // broadcasting, so any existing file is left untouched.
                    if(signatureView.isUpdated()){
                        // overlay text: ask the user for a value to draw onto the signature
                        if (overlayLabel != null)
                        {
                            ViewGroup overlayLayout = (ViewGroup)findViewById(R.id.overlay_field);
                            // First tap: show the label and text field and disable the drawing
                            // view so no strokes are added while the text is typed; the next tap
                            // takes the else branch.
                            if(overlayLayout.getVisibility() != View.VISIBLE) {
                                TextView nameLabel = (TextView) findViewById(R.id.overlay_label);
                                nameLabel.setText(overlayLabel);
                                overlayLayout.setVisibility(View.VISIBLE);
                                signatureView.setEnabled(false);
                            } else {
                                File sigFile = new File(signatureFilename);
                                EditText overlayValueTextBox = (EditText)findViewById(R.id.overlay_value);
                                String overlayValue = overlayValueTextBox.getText().toString();
                                signatureView.save(new FileOutputStream(sigFile), SAVE_WIDTH, SAVE_HEIGHT, overlayValue, false);
                                Intent sigIntent = new Intent("com.beardedhen.formhatcher.ACTION_SIGNATURE_UPDATED");
                                sigIntent.putExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME", signatureFilename);
                                // Sent only after save returns, so a receiver finds the new image;
                                // an exception from save skips both the broadcast and finish.
                                sendBroadcast(sigIntent);
                                finish();
                            }
                        } else {
                            File sigFile = new File(signatureFilename);
                            signatureView.save(new FileOutputStream(sigFile), SAVE_WIDTH, SAVE_HEIGHT, false);
                            Intent sigIntent = new Intent("com.beardedhen.formhatcher.ACTION_SIGNATURE_UPDATED");
                            sigIntent.putExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME", signatureFilename);
                            sendBroadcast(sigIntent);
                            finish();
                        }
                    }
                    else {
                        finish();
                    }
                }
                catch (Exception e) {
                    // show error dialog
                    MessageDialog.show(
                        SignatureCaptureActivity.this,
                        R.string.signature_save_erorr,
                        R.string.general_close
                    );
                }

            }
        });
    }

    @Override
    public void onPositiveClick(String dialogId) {
        // Only the dialog opened by the clear button carries clearToken, so positive clicks from
        // other dialogs change nothing.
        if(dialogId.equals(this.clearToken)) {
            signatureView.clear();
        }
    }


    /**
     * Choosing Keep needs no action; the drawing stays as it is.
     */
    @Override
    public void onNegativeClick(String dialogId) {

    }
}
