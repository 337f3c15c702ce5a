/*
 * Robolectric tests of form export. One saved site inspection is exported to CSV, JSON and PDF
 * through SavedForm. A group CSV export from the home screen stays locked until the in-app
 * purchase is recorded. The edit screen offers a choice of export types. Each test starts from an
 * emptied database and clears recorded purchases afterwards, so a purchase in one test cannot
 * unlock export in another. Screen tests use AppDriver to launch the splash, follow on to home and
 * wait for the intents started. read decodes a produced file as UTF-8 for comparison.
 */
package com.beardedhen.formhatcher.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.EditBaseActivity;
import com.beardedhen.formhatcher.ui.EditTabbedActivity;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.beardedhen.formhatcher.ui.dialog.ExportTypeDialog;
import com.billing.inapp.util.TestPurchases;
import com.formsonmobile.lite.custom.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppDriver.resetDatabase();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    @Test
    public void oneFormExportsToCsvJsonAndPdf() throws Exception {
        // Definitions must be copied and summaries loaded before saving, because SavedForm looks
        // up the site_inspection app definition and export reads its summary definition.
        InputHoundApplication.getFormManager().copyDefinitionsOnUpgrade();
        InputHoundApplication.getFormManager().loadSummaries(true);
        FormInstance form = SavedForm.save(context, "Depot, North", 2, 0);

        List<File> csv = SavedForm.export(context, form, ExportType.CSV_EXPORT);
        List<File> json = SavedForm.export(context, form, ExportType.JSON_EXPORT);
        List<File> pdf = SavedForm.export(context, form, ExportType.PDF_EXPORT);

        // The site name contains a comma, so the CSV quotes it. The visit date saved in ISO form
        // comes out in day/month/year order, and each item row gives its name and then its
        // quantity. The line ends in CRLF, and the photo follows as a second file.
        assertEquals("\"Depot, North\",01/05/2024,Good,Cracked wall,Bolt 0,2,Loose rail,Bolt 1,2,12,Photo1.png\r\n", read(csv.get(0)));
        assertEquals("Photo1.png", csv.get(1).getName());
        JsonObject root = JsonParser.parseString(read(json.get(0))).getAsJsonObject();
        assertEquals("Depot, North", root.getAsJsonObject("general").get("site_name").getAsString());
        assertEquals("Bolt 1", root.getAsJsonObject("details").getAsJsonArray("items").get(1).getAsJsonObject().get("item_name").getAsString());
        assertEquals(2, root.getAsJsonObject("details").getAsJsonArray("defects").size());
        assertTrue(pdf.get(0).getName().startsWith("Site_Inspection_Depot_North_"));
        String text = new PdfTextExtractor(new PdfReader(pdf.get(0).getPath())).getTextFromPage(1);
        // (?s) lets .* cross the line breaks in the extracted page text, so only the order of each
        // label and its value is checked.
        assertTrue(text.matches("(?s).*Site name\\s*Depot, North.*Visit date\\s*01/05/2024.*Condition\\s*Good.*"));
    }

    @Test
    public void groupExportFromHomeIsLockedUntilBoughtThenMailsOneSummaryFile() throws Exception {
        InputHoundApplication.getFormManager().copyDefinitionsOnUpgrade();
        InputHoundApplication.getFormManager().loadSummaries(true);
        SavedForm.save(context, "Depot", 1, 0);
        SavedForm.save(context, "Yard", 0, 0);
        // With inline CSV on, the group export is expected below to give one CSV with a header and
        // a row per form, plus each form's photo file.
        AppPreferences.setInlineCsvExport(context, true);
        Activity splash = AppDriver.launch();
        HomeActivity home = (HomeActivity) AppDriver.start(AppDriver.awaitNextActivity(splash));
        shadowOf(home).getNextStartedActivity(); // the quick-start help that home opens

        home.onExportRequested();
        AppDriver.idle();
        // No activity is started without the purchase, so the export stays locked.
        assertNull(shadowOf(home).getNextStartedActivity());

        TestPurchases.record(context.getPackageName() + context.getString(R.string.in_app_product_csv_export));
        home.onCustomFormsRequested();
        AppDriver.idle();
        home.onExportRequested();
        Intent mail = AppDriver.awaitNextActivity(home);

        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One summary CSV plus the photo file of each of the two forms.
        assertEquals(3, files.size());
        String[] rows = read(new File(files.get(0).getPath())).split("\r\n");
        assertEquals(3, rows.length);
        assertTrue(rows[0].startsWith("general-site_name,general-visit_date,general-condition,details-defects:defect,details-items:item_name"));
        // Row order is not fixed, so both data rows are searched. The two defects share one cell
        // joined by a pipe, and the failure message shows both rows.
        assertTrue(rows[1] + rows[2], (rows[1] + rows[2]).contains("Depot,01/05/2024,Good,Cracked wall|Loose rail,Bolt 0"));
        assertEquals("Photo2.png", new File(files.get(2).getPath()).getName());
    }

    @Test
    public void editScreenSendOffersEachExportOfTheDefinition() throws Exception {
        Activity splash = AppDriver.launch();
        AppDriver.start(AppDriver.awaitNextActivity(splash));
        FormInstance form = SavedForm.save(context, "Depot", 0, 0);
        Intent open = new Intent(context, EditTabbedActivity.class)
                .putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_INSTANCE_ID", form.getId())
                .putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL", "site_inspection");
        EditBaseActivity edit = (EditBaseActivity) AppDriver.start(open);

        edit.onExportRequested();
        AppDriver.idle();

        // The export request shows ExportTypeDialog as the first fragment of the edit activity.
        ExportTypeDialog dialog = (ExportTypeDialog) edit.getSupportFragmentManager().getFragments().get(0);
        RadioGroup options = (RadioGroup) dialog.getDialog().findViewById(R.id.export_type_selector);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < options.getChildCount(); i++) {
            labels.add(((TextView) options.getChildAt(i).findViewById(R.id.radio_button_label)).getText().toString());
        }
        // The options are listed as PDF, CSV, then JSON, so child 2 below is the JSON option.
        assertEquals("[PDF, CSV, JSON]", labels.toString());

        // The picked type is exported and shared.
        while (shadowOf(edit).getNextStartedActivity() != null) ;
        // The started activities were drained just above, so the next one awaited is the share for
        // this pick. JSON produces one file, sent with ACTION_SEND.
        options.getChildAt(2).findViewById(R.id.radio_button).performClick();
        Intent mail = AppDriver.awaitNextActivity(edit);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".json"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
