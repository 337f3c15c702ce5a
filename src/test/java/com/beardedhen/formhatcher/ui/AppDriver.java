package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.db.FormDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in the Robolectric host as Android does: starts the launcher activity the manifest
 * names, runs the main looper while background work finishes, and starts each activity the app asks
 * for. Shared by the start command (StartApp) and the screen tests.
 */
public class AppDriver {

    /**
     * ORMLite keeps one open helper per process: drops the one an earlier test opened on its own
     * files, so this test's database is used.
     */
    public static void resetDatabase() {
        // The helper an earlier test opened is closed before being cleared, so its connection does
        // not stay open on that test's files.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), FormDatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    /** Starts the manifest's launcher activity; AsyncTasks run at once, their results on the main looper. */
    public static Activity launch() throws Exception {
        resetDatabase();
        // Runnable::run makes each AsyncTask's background step run on the calling thread. Its
        // results are still posted to the main looper, which is why start() idles afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The intent must name a component. An implicit intent has no component, so this line
        // throws a NullPointerException for it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper until the activity asks for another one, and returns its intent. */
    public static Intent awaitNextActivity(Activity from) throws Exception {
        idle();
        // Each call takes the intent off the queue, so a second call gets the next started
        // activity or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null) {
            return next;
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
    }

    /** Runs what is due on the main looper within the next second. */
    public static void idle() {
        // This advances one second of fake time. Posts due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, which a root that has not been laid out
        // yet reports. Both sizes are therefore kept at 1 or more.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether a shown TextView under view has exactly the text. */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A matching TextView that is hidden counts as no match.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
