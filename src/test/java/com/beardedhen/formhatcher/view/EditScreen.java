package com.beardedhen.formhatcher.view;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.EditTabbedActivity;
import com.formsonmobile.lite.custom.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the shipped site_inspection form on the edit screen with the intent HomeActivity builds,
 * finds its field views, and plays the camera: the other program that answers the app's
 * ACTION_IMAGE_CAPTURE request.
 */
public class EditScreen {

    /** Fresh database, the definitions the app copies at start-up, and the device's media provider. */
    public static void prepare() throws Exception {
        // Runs AsyncTasks on the calling thread, so their work is done before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.resetDatabase();
        // Copies the definitions before loading the summaries, so site_inspection can be found.
        InputHoundApplication.getFormManager().copyDefinitionsOnUpgrade();
        InputHoundApplication.getFormManager().loadSummaries(true);
        // Registered under MediaStore's authority so the camera request's output resolves through
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The edit screen of a new site_inspection form, its mandatory site name filled, on the tab with the given index. */
    public static Activity open(int tab) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTabbedActivity.class);
        // The same form-label extra HomeActivity builds for a new form.
        intent.putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL", "site_inspection");
        Activity edit = AppDriver.start(intent);
        ((TextView) field(edit, TextFieldView.class, "general-site_name").findViewById(R.id.edit_field)).setText("Depot");
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        AppDriver.idle();
        return edit;
    }

    public static <T extends FormComponentView<?>> T field(Activity activity, Class<T> type, String fieldName) {
        T found = find(activity.getWindow().getDecorView(), type, fieldName);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " " + fieldName);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends FormComponentView<?>> T find(View view, Class<T> type, String fieldName) {
        // Matches on both type and full field name such as "details-site_photo". The search is
        // depth first and the first match wins.
        if (type.isInstance(view) && fieldName.equals(((FormComponentView<?>) view).getFullDataFieldName())) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, fieldName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The id the edit screen reported for the form it saved last. */
    public static int savedFormId() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks back from the newest broadcast, so the latest save is found.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", -1);
            }
        }
        throw new AssertionError("no form saved");
    }

    /** Answers the camera request the activity made: writes a photo to EXTRA_OUTPUT and returns RESULT_OK. */
    public static File takePhoto(Activity activity, Bitmap photo) throws Exception {
        AppDriver.idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = MediaProvider.files.get(Integer.parseInt(output.getLastPathSegment()));
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 is lossy, so pixel checks on photos compare with thresholds
            // rather than exact colours.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null because the photo was written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        return file;
    }

    /** Draws a stroke across the middle of a drawing surface, as a finger would. */
    public static void draw(View surface) {
        // The stroke runs from a quarter to three quarters of the width at mid-height, dipping 5
        // px at the middle.
        float y = surface.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 4f, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, surface.getWidth() / 2f, y + 5, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, surface.getWidth() * 3 / 4f, y, 0));
        AppDriver.idle();
    }

    /** A blue photo of the given size; its top quarter is red. */
    public static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // For a 400×300 photo, rows 0 to 75 are red.
        new Canvas(bitmap).drawRect(0, 0, width, height / 4f, paint(0xffcc3333));
        return bitmap;
    }

    private static Paint paint(int colour) {
        Paint paint = new Paint();
        paint.setColor(colour);
        return paint;
    }

    /**
     * The device's media provider as far as the platform and the camera use it: for an app
     * targeting below R, starting ACTION_IMAGE_CAPTURE with a file:// output has it scan the file
     * and hands the camera the content URI it answers, which stands for that file.
     */
    public static class MediaProvider extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the file's path, and the file's position in the list becomes the id in the
            // returned content URI.
            files.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
