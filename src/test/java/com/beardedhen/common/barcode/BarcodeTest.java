/*
 * Robolectric tests for barcode scanning from the edit screen. Each test triggers a scan from a
 * field button or a form button, plays the scanner app's reply back into the activity, and checks
 * which text fields the reply filled. setUp makes the shadow package manager report a camera with
 * autofocus and resolve the SCAN intent to the ZXing capture activity, so the app's scan request
 * is recorded as a started activity instead of finding no handler. answerScan pulls that recorded
 * request, checks its action and SCAN_MODE, and delivers the result. text reads a field's edit
 * box, and button searches the view tree.
 */
package com.beardedhen.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.f;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.EditActivity;
import com.beardedhen.formhatcher.view.EditScreen;
import com.beardedhen.formhatcher.view.TextFieldView;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Before
    public void setUp() throws Exception {
        EditScreen.prepare();
        // A device with an autofocus camera and the ZXing scanner app installed.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        // The resolve info names the scanner's package and capture activity. The intent it matches
        // carries the default category, because implicit startActivity calls resolve only
        // activities in that category.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(packageManager).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @Test
    public void productBarcodeFillsTheTextFieldWhoseButtonAskedForIt() throws Exception {
        Activity edit = EditScreen.open(0);
        TextFieldView assetTag = EditScreen.field(edit, TextFieldView.class, "general-asset_tag");
        assetTag.findViewById(R.id.action_button).performClick();

        // ONE_D_MODE checks that a text field's button asks for a one-dimensional barcode. EAN_13
        // is only the format the reply claims.
        answerScan(edit, "ONE_D_MODE", Activity.RESULT_OK, "5012345678900", "EAN_13");

        assertEquals("5012345678900", text(assetTag));
    }

    @Test
    public void cancelledScanLeavesTheFieldEmpty() throws Exception {
        Activity edit = EditScreen.open(0);
        TextFieldView assetTag = EditScreen.field(edit, TextFieldView.class, "general-asset_tag");
        assetTag.findViewById(R.id.action_button).performClick();

        // A cancelled scan sends no data intent, so the field keeps its empty text.
        answerScan(edit, "ONE_D_MODE", Activity.RESULT_CANCELED, null, null);

        assertEquals("", text(assetTag));
    }

    @Test
    public void qrCodeFillsTheFormFieldsItsFormatNames() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        intent.putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL", "tag_scan");
        Activity edit = AppDriver.start(intent);
        // The scan button is found by searching the whole decor view depth first, so the first
        // TextView showing that text is the one clicked.
        button(edit.getWindow().getDecorView(), f.a("fa-qrcode")).performClick();

        // The contents hold three pipe-separated values, and the asserts below expect each one in
        // the field the tag_scan form maps it to, in order.
        answerScan(edit, "QR_CODE_MODE", Activity.RESULT_OK, "A-17|Plant room|SN-9", "QR_CODE");

        assertEquals("A-17", text(EditScreen.field(edit, TextFieldView.class, "asset_id")));
        assertEquals("Plant room", text(EditScreen.field(edit, TextFieldView.class, "location")));
        assertEquals("SN-9", text(EditScreen.field(edit, TextFieldView.class, "serial")));
    }

    /** The scanner app's answer to the scan the activity asked for, with the extras ZXing returns. */
    private static void answerScan(Activity activity, String mode, int resultCode, String contents, String format) {
        // Lets queued main-thread work finish, so the scan request has been started before it is
        // read.
        AppDriver.idle();
        // Takes the request off the shadow's queue, so each call checks the next scan the activity
        // asked for.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(mode, scan.intent.getStringExtra("SCAN_MODE"));
        // Stays null when contents are null, as for a cancelled scan, so the activity gets only
        // the result code and no data.
        Intent result = null;
        if (contents != null) {
            result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        }
        shadowOf(activity).receiveResult(scan.intent, resultCode, result);
        AppDriver.idle();
    }

    private static String text(TextFieldView field) {
        return ((TextView) field.findViewById(R.id.edit_field)).getText().toString();
    }

    private static View button(View view, String glyph) {
        // Any TextView whose text equals the glyph matches, not only buttons; contentEquals
        // compares the CharSequence directly.
        if (view instanceof TextView && glyph.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), glyph);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in this subtree shows the glyph, so the loop above moves on to the
        // next sibling.
        return null;
    }
}
