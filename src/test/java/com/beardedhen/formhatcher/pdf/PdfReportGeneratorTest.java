/*
 * Exports saved forms as PDF and reads each page's text back with PdfReader and PdfTextExtractor,
 * checking the watermark, header and footer tokens, table layout and the preview path. Before each
 * test the database is reset, definitions are copied and loaded, and the company name is set.
 * Recorded purchases are cleared afterwards, so a watermark removal bought in one test does not
 * reach the next. The pages helper indexes text by page number, leaving index 0 empty.
 */
package com.beardedhen.formhatcher.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.export.SavedForm;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.EditActivity;
import com.beardedhen.formhatcher.ui.EditBaseActivity;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.billing.inapp.util.TestPurchases;
import com.formsonmobile.lite.custom.R;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfReportGeneratorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppDriver.resetDatabase();
        InputHoundApplication.getFormManager().copyDefinitionsOnUpgrade();
        InputHoundApplication.getFormManager().loadSummaries(true);
        // The company name appears on every page, checked below as Acme Ltd.
        AppPreferences.setCompanyDetail(context, "companyName", "Acme Ltd");
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    @Test
    public void unboughtReportHasTheWatermarkAndHeaderFooterTokensOnEveryPage() throws Exception {
        String[] pages = pages(SavedForm.save(context, "Depot", 40, 12));

        // The printed date uses slashes and the created date spaces, so each token is checked with
        // its own format.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        String created = new SimpleDateFormat("dd MM yyyy").format(new Date());
        // Starts at 1 because pages[0] is unused.
        for (int page = 1; page < pages.length; page++) {
            String text = pages[page];
            assertTrue(text, text.contains("Free edition"));
            assertTrue(text, text.contains("Site Inspection"));
            assertTrue(text, text.contains("Created " + created));
            assertTrue(text, text.contains("Acme Ltd"));
            assertTrue(text, text.contains("Printed " + today));
            assertTrue(text, text.contains("Page " + page));
        }
        // The item table runs over pages 2 and 3, each with its column headings; its summary row is
        // shown once.
        assertTrue(pages[3], pages[2].contains("Item") && pages[3].contains("Item"));
        // Splitting on the phrase yields one more piece than it occurs, so subtracting one counts
        // occurrences: text with it once splits into two pieces.
        assertEquals(1, String.join("", pages).split("Grand total").length - 1);
    }

    @Test
    public void emptyTableKeepsItsHeadingsAndSummaryRow() throws Exception {
        String[] pages = pages(SavedForm.save(context, "Depot", 0, 0));

        // (?s) lets . cross line breaks, and \s* allows any spacing between the column headings
        // and before the total.
        assertTrue(pages[2], pages[2].matches("(?s).*Item\\s*Qty\\s*Price\\s*Total.*Grand total\\s*12.*"));
    }

    @Test
    public void boughtWatermarkRemovalLeavesTheWatermarkOut() throws Exception {
        Activity splash = AppDriver.launch();
        HomeActivity home = (HomeActivity) AppDriver.start(AppDriver.awaitNextActivity(splash));
        // The product id is the package name followed by the watermark removal product string.
        TestPurchases.record(context.getPackageName() + context.getString(R.string.in_app_product_watermark_removal));
        // Home is called only after the purchase is recorded, so the export below runs with it in
        // place.
        home.onCustomFormsRequested();
        AppDriver.idle();

        String[] pages = pages(SavedForm.save(context, "Depot", 0, 0));

        assertFalse(pages[1], pages[1].contains("Free edition"));
        // The footer page number is still drawn without the watermark.
        assertTrue(pages[1], pages[1].contains("Page 1"));
    }

    @Test
    public void previewOfADefinitionWithoutTabsShowsItsReport() throws Exception {
        AppFormDefinition definition = InputHoundApplication.getFormManager().getAppDefinition("site_visit");
        FormInstance form = new FormInstance(context, definition);
        // The tab and the next lookup argument are null because site_visit has no tabs.
        form.addField(new ComponentValueField("client", "Harbour Ltd"), definition.getFormComponentForField(null, null, "client"), null, null);
        new FormManager(context).createForm(form);
        // Home is started before the edit screen opens on the saved form's id and label.
        AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));
        EditBaseActivity edit = (EditBaseActivity) AppDriver.start(new Intent(context, EditActivity.class)
                .putExtra(EditBaseActivity.formInstanceIdKey, form.getId())
                .putExtra(EditBaseActivity.formLabelKey, "site_visit"));

        edit.onPdfPreviewRequested();
        Intent view = AppDriver.awaitNextActivity(edit);

        // The started viewer intent's data path is the preview PDF, whose first page is read.
        String text = new PdfTextExtractor(new PdfReader(view.getData().getPath())).getTextFromPage(1);
        assertTrue(text, text.matches("(?s).*Client\\s*Harbour Ltd.*"));
    }

    /** The text of each page of the form's PDF export, from index 1. */
    private String[] pages(FormInstance form) throws Exception {
        // Only the first exported file is read.
        List<File> files = SavedForm.export(context, form, ExportType.PDF_EXPORT);
        PdfReader reader = new PdfReader(files.get(0).getPath());
        // One slot more than the page count, so the index matches the 1-based page number.
        String[] pages = new String[reader.getNumberOfPages() + 1];
        for (int page = 1; page < pages.length; page++) {
            pages[page] = new PdfTextExtractor(reader).getTextFromPage(page);
        }
        return pages;
    }
}
