/*
 * Runs login, sync, upload, download and upload-failure flows against StandInServer, which serves
 * a temporary copy of the test server data that the tests then alter. setUp copies the data,
 * starts the server and writes its URL into the customer definition as a hostUrl attribute;
 * tearDown stops the server and deletes the copy. The helpers drive the real screens: launching
 * home, confirming the log-in prompt, filling the log-in dialog, then running every started
 * service synchronously until none remain. Assertions read back preferences, DAOs and the server's
 * record files.
 */
package com.beardedhen.formhatcher.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionBox;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionStatus;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.LoginCredentialsDAO;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.server.service.form.download.DownloadFormService;
import com.beardedhen.formhatcher.server.stub.StandInServer;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.formsonmobile.lite.custom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login and sync against the stand-in server (stubs/…/server/stub), started here on a free port
 * with a copy of src/test/resources/server-data; the customer definition's hostUrl points at it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File data;
    private StandInServer server;
    /**
     * Reads saved forms from the app database, created after the reset and definition copy.
     */
    private FormInstanceDao forms;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetDatabase();
        data = Files.createTempDirectory("server-data").toFile();
        // Files.walk yields each directory before its contents, so folders exist before their
        // files are copied.
        try (Stream<Path> files = Files.walk(new File("src/test/resources/server-data").toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Each path is made relative to the resource root and resolved under the temporary
                // copy.
                Path target = data.toPath().resolve(new File("src/test/resources/server-data").toPath().relativize(file));
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 lets the server take a free port, which getUrl then reports.
        server = new StandInServer(data, 0);
        server.start();
        // The customer's own build names its server in the customer definition.
        FormDefinitionManager definitions = InputHoundApplication.getFormManager();
        definitions.copyDefinitionsOnUpgrade();
        // Read after copyDefinitionsOnUpgrade has put the definitions under the external files
        // folder.
        File customer = new File(context.getExternalFilesDir(null), "form/definitions/customer_definition.xml");
        String xml = new String(Files.readAllBytes(customer.toPath()), "UTF-8");
        // The attribute is inserted right after the element name, so any attributes already on the
        // element keep their place after it.
        Files.write(customer.toPath(), xml.replace("<CustomerDefinition", "<CustomerDefinition hostUrl=\"" + server.getUrl() + "\"").getBytes("UTF-8"));
        forms = new FormInstanceDao(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        try (Stream<Path> files = Files.walk(data.toPath())) {
            // Reverse order puts children before their folders, since File.delete cannot remove a
            // non-empty folder.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    @Test
    public void loginAndSyncBringDefinitionOptionListsAndJobWithItsMedia() throws Exception {
        HomeActivity home = (HomeActivity) loginAndSync("secret");

        assertNotNull(AppPreferences.getAuthenticationToken(context));
        // The credentials used to log in are stored under the user name.
        assertEquals("inspector", new LoginCredentialsDAO(context).getAll().get(0).getKey());
        assertNotNull(InputHoundApplication.getFormManager().getDefinition("equipment_check"));
        assertEquals("south", new OptionListDao(context).get("regionOptions").getOptions().get(1).getValue());
        List<FormInstance> inbox = inbox();
        assertEquals(1, inbox.size());
        FormInstance job = inbox.get(0);
        assertEquals("job-1", job.getFormInstanceId());
        // Field values are keyed by tab and field name joined with a hyphen.
        assertEquals("Depot 4", job.getFieldValue("general-site_name"));
        // The job's signature field arrives with no value.
        assertNull(job.getFieldValue("details-signature"));
        File photo = FormFiles.getFormFile(context, job, job.getFieldValue("details-site_photo"));
        // The downloaded photo must match the server's media file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(data, "jobs/site_inspection/job-1/media/p1.png").toPath()), Files.readAllBytes(photo.toPath()));
        // Gallery fields are addressed with an index in brackets, here the first item.
        File galleryPhoto = FormFiles.getFormFile(context, job, job.getFieldValue("details-more_photos(0)"));
        assertArrayEquals(Files.readAllBytes(new File(data, "jobs/site_inspection/job-1/media/p2.png").toPath()), Files.readAllBytes(galleryPhoto.toPath()));

        // Logged in again with a changed password: the new password is kept, the job comes once.
        Files.write(new File(data, "users.properties").toPath(), "inspector=changed\n".getBytes("UTF-8"));
        home.onLoginRequested();
        login("changed");
        assertEquals("changed", new LoginCredentialsDAO(context).get("inspector").getValue());
        // Syncing again does not duplicate the job already in the inbox.
        assertEquals(1, inbox().size());
    }

    @Test
    public void wrongPasswordShowsBadCredentialsAndStoresNoToken() throws Exception {
        loginAndSync("wrong");

        // The error shows in the log-in dialog, which is still the latest dialog.
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.login_error);
        assertEquals(context.getString(R.string.login_error_bad_credentials), error.getText().toString());
        assertNull(AppPreferences.getAuthenticationToken(context));
    }

    @Test
    public void completedFormGoesUpWithItsPhotoAndComesBackDown() throws Exception {
        byte[] png = Files.readAllBytes(new File(data, "jobs/site_inspection/job-1/media/p1.png").toPath());
        FormInstance form = completedForm(png);

        loginAndSync("secret");

        assertEquals(1, forms.getInstanceCount("site_inspection")); // the uploaded form is gone, the server's job came
        String record = new String(Files.readAllBytes(new File(data, "records/site_inspection/" + form.getFormInstanceId() + ".json").toPath()), "UTF-8");
        // The server writes the upload to records/<definition>/<instance id>.json, with its status
        // field first.
        assertTrue(record, record.startsWith("{\"status\":\"uploaded\""));
        // Downloaded again through the app's own job download.
        Intent download = new Intent(context, DownloadFormService.class)
                .putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", form.getFormInstanceId())
                .putExtra("com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL", "site_inspection");
        // Started through the context, then run by runServices like any other started service.
        context.startService(download);
        runServices();
        FormInstance back = null;
        for (FormInstance inbox : inbox()) {
            if (form.getFormInstanceId().equals(inbox.getFormInstanceId())) {
                back = inbox;
            }
        }
        assertEquals("Yard 7", back.getFieldValue("general-site_name"));
        byte[] photo = Files.readAllBytes(FormFiles.getFormFile(context, back, back.getFieldValue("details-site_photo")).toPath());
        // Only the first png.length bytes are compared, so trailing bytes in the stored photo are
        // ignored.
        assertArrayEquals(png, java.util.Arrays.copyOf(photo, png.length));
    }

    @Test
    public void uploadErrorMarksTheFormAndRetryResetsIt() throws Exception {
        FormInstance form = completedForm(new byte[]{1, 2, 3});
        // The server cannot store records: it answers the upload with an error.
        Files.write(new File(data, "records").toPath(), new byte[0]);

        Activity home = loginAndSync("secret");

        FormInstance failed = forms.get(form.getId());
        assertEquals(InspectionStatus.ERROR, failed.getInspectionStatus());
        // One failed attempt counts once.
        assertEquals(1, failed.getUploadFailureCount());
        // Picks the first error icon in the list whose own visibility is VISIBLE.
        View errorIcon = findShown(home.getWindow().getDecorView(), R.id.record_list_error_icon);
        errorIcon.performClick();
        AppDriver.idle();
        // Confirming the error dialog resets the form for another upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_button).performClick();
        AppDriver.idle();

        FormInstance reset = forms.get(form.getId());
        assertEquals(InspectionStatus.COMPLETED, reset.getInspectionStatus());
        assertEquals(0, reset.getUploadFailureCount());
    }

    /** From the launcher to home, answers the log-in prompt, logs in and runs the sync to its end. */
    private Activity loginAndSync(String password) throws Exception {
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));
        // The first dialog on home is the log-in prompt; its positive button leads to the log-in
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_button).performClick();
        login(password);
        return home;
    }

    /** Fills in the log-in dialog, logs in and runs the sync to its end. */
    private static void login(String password) throws Exception {
        // Idling first lets the log-in dialog appear, so getLatestDialog returns it.
        AppDriver.idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.login_username)).setText("inspector");
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        AppDriver.idle();
        // Runs the services the log-in started, so the sync finishes before this returns.
        runServices();
    }

    /** Runs each service the app starts as the host would, until none is left. */
    @SuppressWarnings("unchecked")
    private static void runServices() throws Exception {
        // Polls again after each run, so services started by a running service are handled too.
        for (Intent intent; (intent = nextService()) != null; ) {
            // The service class comes from the intent's component name; the cast is unchecked.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs the service's work on the test thread, so it finishes before the
            // next poll.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        }
        // A final idle runs main-thread work posted by the last service.
        AppDriver.idle();
    }

    private static Intent nextService() {
        // Idling the main looper first lets posted work start its services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private FormInstance completedForm(byte[] photo) throws Exception {
        AppFormDefinition definition = InputHoundApplication.getFormManager().getAppDefinition("site_inspection");
        FormInstance form = new FormInstance(context, definition);
        // The photo file is created among the form's files, and its name is what the site_photo
        // field stores.
        File file = FormFiles.createNewFormFile(context, FormFiles.PNG_EXTENSION, form);
        Files.write(file.toPath(), photo);
        form.addField(new ComponentValueField("site_name", "Yard 7"), definition.getFormComponentForField("general", null, "site_name"), null, null);
        form.addField(new ComponentValueField("site_photo", file.getName()), definition.getFormComponentForField("details", null, "site_photo"), null, null);
        // Marked COMPLETED before it is saved, so the stored form carries that status.
        form.setInspectionStatus(InspectionStatus.COMPLETED);
        // The saved form returned by createForm is handed back, so callers can use its id.
        return new FormManager(context).createForm(form);
    }

    private List<FormInstance> inbox() throws Exception {
        // Loads the forms behind the INBOX list entries.
        return forms.getAll(new FormListInstanceDao(context).getAll(InspectionBox.INBOX));
    }

    /**
     * Unlike isShown, getVisibility checks only this view and not its ancestors; the first match
     * in depth-first order wins.
     */
    private static View findShown(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
