/*
 * Exercises the upload of queued PDF reports to Dropbox, with the dropbox.stub.dir system property
 * pointing the Dropbox store at a temporary folder. The first test goes through setup, purchase,
 * form entry and completion, then runs the upload services the app started. The second runs the
 * upload service directly on a queued file, first without a linked session and then with a session
 * whose store path is a plain file. Services run through Robolectric's intent service controller,
 * and views are found by text, description or type.
 */
package com.beardedhen.formhatcher.lite.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.SetupActivity;
import com.billing.inapp.util.TestPurchases;
import com.dropbox.client2.android.AndroidAuthSession;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxUploadTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
        TestPurchases.clear();
        // Set before each test so uploads write into this test's own folder; the second test later
        // repoints it.
        System.setProperty("dropbox.stub.dir", dropbox.getRoot().getPath());
    }

    @Test
    public void completedFormPdfEndsUpInTheDropboxFolder() throws Exception {
        // The home intent is captured now but started only after setup has switched on saving to
        // Dropbox.
        Intent homeIntent = AppDriver.awaitNextActivity(AppDriver.launch());
        Activity setup = AppDriver.start(new Intent(context, SetupActivity.class));
        click(setup, context.getString(R.string.setup_save_to_dropbox));
        setup.findViewById(R.id.setup_save_button).performClick();
        Activity home = AppDriver.start(homeIntent);
        // The form is behind the custom forms purchase: the store records it, the app's inventory check unlocks it.
        TestPurchases.record(context.getPackageName() + context.getString(R.string.in_app_product_custom_forms));
        click(home, context.getString(R.string.settings_bar_in_app_purchase));
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity edit = AppDriver.start(AppDriver.awaitNextActivity(home));
        ((EditText) find(edit.getWindow().getDecorView(), EditText.class)).setText("Depot");
        edit.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();

        // Runs the upload intents that completing the form started.
        runStartedUploads();

        File[] uploaded = dropbox.getRoot().listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName().endsWith(".pdf") && uploaded[0].length() > 0);
        // A successful upload also removes the PDF from the local upload queue.
        assertEquals(0, queue().listFiles().length);
    }

    @Test
    public void unlinkedSessionUploadsNothingAndAFailedUploadStaysQueued() throws Exception {
        File pdf = new File(queue(), "report.pdf");
        // The queued file holds only a PDF header line.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());

        runUpload();
        assertEquals(0, dropbox.getRoot().listFiles().length);
        // With no linked session the file stays queued and no toast is shown.
        assertTrue(pdf.exists() && ShadowToast.shownToastCount() == 0);

        // Linked as the home screen links it, but the Dropbox store cannot be written to.
        AndroidAuthSession session = DropboxSessions.createSession(context);
        session.startOAuth2Authentication(context);
        session.finishAuthentication();
        DropboxSessions.saveSession(context, session);
        // newFile creates a regular file, so the store path is no longer a folder.
        System.setProperty("dropbox.stub.dir", dropbox.newFile("not-a-folder").getPath());

        runUpload();
        assertTrue(pdf.exists());
        // The failed upload keeps the PDF queued and reports the error in a toast.
        assertEquals("Error uploading: Network error.  Try again.", ShadowToast.getTextOfLatestToast());
    }

    private File queue() {
        return StorageDirs.getDirectory(context, StorageDirs.Directory.DROPBOX_UPLOAD_FILES, null);
    }

    private void runUpload() {
        run(new Intent(context, DropboxUploadService.class));
    }

    /** Runs each upload service intent the app started, as the host would. */
    private void runStartedUploads() {
        Intent started;
        // Drains every started service; intents for other services are consumed without being run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DropboxUploadService.class.getName().equals(started.getComponent().getClassName())) {
                run(started);
            }
        }
    }

    private static void run(Intent intent) {
        // Creates the service, delivers one start command with start id 1, then destroys it.
        Robolectric.buildIntentService(DropboxUploadService.class, intent).create().startCommand(0, 1).destroy();
    }

    private static void click(Activity activity, String textOrDescription) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, textOrDescription,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match is clicked; get(0) throws when nothing matches.
        found.get(0).performClick();
        AppDriver.idle();
    }

    /**
     * Depth-first, parent before children, returns the first view of the type that isShown, or
     * null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
