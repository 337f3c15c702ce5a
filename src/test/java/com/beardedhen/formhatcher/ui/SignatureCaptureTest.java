/*
 * Checks signature capture from the edit screen: tapping the field requests capture with a "Print
 * name" overlay label, and a stroke and a typed name are drawn and saved. The saved image and the
 * file the field then stores must both show dark pixels in the band where the printed name sits.
 * Native graphics mode makes those pixels real.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.beardedhen.formhatcher.view.EditScreen;
import com.beardedhen.formhatcher.view.SignatureFieldView;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureTest {

    @Before
    public void setUp() throws Exception {
        // Runs first so each test starts from a fresh database, the shipped definitions and the
        // fake media provider.
        EditScreen.prepare();
    }

    @Test
    public void signatureSavedWithItsPrintedNameOnTheCaptureScreenBecomesTheFieldValue() throws Exception {
        Activity edit = EditScreen.open(1);
        SignatureFieldView field = EditScreen.field(edit, SignatureFieldView.class, "details-signature");
        field.findViewById(R.id.signature_image).performClick();
        Intent request = shadowOf(edit).getNextStartedActivity();
        assertEquals("Print name", request.getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL"));

        Activity capture = AppDriver.start(request);
        EditScreen.draw(capture.findViewById(R.id.signature_image));
        // Save is pressed once before the name is typed and once after; the screen must finish
        // only after the second press.
        capture.findViewById(R.id.save_button).performClick();
        ((EditText) capture.findViewById(R.id.overlay_value)).setText("A. Inspector");
        AppDriver.idle();
        AppDriver.shot(capture, "signature-capture");
        capture.findViewById(R.id.save_button).performClick();
        AppDriver.idle();
        assertTrue(capture.isFinishing());
        Bitmap signed = BitmapFactory.decodeFile(request.getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME"));
        // For 300 rows, the stroke across the middle is sought in rows 100 to 199 and the printed
        // name in rows 250 to 299.
        assertEquals(300, signed.getHeight());
        assertTrue("stroke", dark(signed, signed.getHeight() / 3, signed.getHeight() * 2 / 3));
        assertTrue("printed name", dark(signed, signed.getHeight() * 5 / 6, signed.getHeight()));
        AppDriver.shot(edit, "signature-field");

        String value = field.getValueFields(false).get(0).getFieldValue();
        // The field value is a bare file name, resolved against the capture file's directory.
        Bitmap stored = BitmapFactory.decodeFile(new File(request.getStringExtra("com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME")).getParent() + "/" + value);
        assertTrue("printed name kept in the field's file", dark(stored, stored.getHeight() * 5 / 6, stored.getHeight()));
    }

    /** Whether any pixel in the rows from top (inclusive) to bottom (exclusive) is dark. */
    private static boolean dark(Bitmap bitmap, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) & 0xff) < 80 && (bitmap.getPixel(x, y) >>> 24) > 200) {
                    return true;
                }
            }
        }
        return false;
    }
}
