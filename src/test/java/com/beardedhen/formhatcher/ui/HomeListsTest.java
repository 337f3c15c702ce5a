/*
 * Forms are written straight into the database through FormManager, each built from a loaded
 * definition with one field value. The app is then launched to home, and the list on a chosen
 * pager tab is read through its fragment. Each test works the visible rows, tab counts, title-bar
 * buttons or dialogs, then checks the DAOs or files for the result. A shared clock gives every
 * saved form a later update time than the one before, so date order follows save order.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormFieldDao;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.billing.inapp.util.TestPurchases;
import com.formsonmobile.lite.custom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's form lists, reached from the launcher: drafts with counts and badges, search,
 * sort, delete and clone from the title bar, child forms made by a new form's Create button, and
 * the inbox of a customer with a server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeListsTest {

    private Context context;
    private FormDefinitionManager definitions;
    private Activity home;
    /**
     * Each call to form advances this by 60000 milliseconds, one minute, so later forms always
     * carry later timestamps.
     */
    private long time = 1000000000000L;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppDriver.resetDatabase();
        definitions = InputHoundApplication.getFormManager();
        // Definitions are copied and their summaries loaded before tests ask for app definitions
        // by label.
        definitions.copyDefinitionsOnUpgrade();
        definitions.loadSummaries(true);
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    @Test
    public void draftsTabListsSavedDraftsWithTheirCountAndReportBadges() throws Exception {
        // An ERROR report level on the field gives this draft a report badge.
        save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Depot", ReportLevel.ERROR);
        save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Yard", null);
        // A completed form counts in the outbox, not among the drafts.
        save("site_visit", FormListInstance.InspectionStatus.COMPLETED, null, "client", "Acme", null);

        ListView drafts = openHomeList(1);

        // Rows appear in save order.
        assertEquals(Arrays.asList("Depot", "Yard"), rows(drafts));
        assertTrue(tab(R.id.home_tab_draft).endsWith("(2)"));
        assertTrue(tab(R.id.home_tab_outbox).endsWith("(1)"));
        TextView errorBadge = (TextView) drafts.getChildAt(0).findViewById(R.id.report_summary_error);
        assertTrue(errorBadge.isShown());
        // The error badge shows the number of errored fields, here one.
        assertEquals("1", errorBadge.getText().toString());
        // A draft with no report level shows no report container at all.
        assertFalse(drafts.getChildAt(1).findViewById(R.id.report_summary_container).isShown());

        // Without a server there is no inbox tab, so a customer's inbox name is not used.
        MenuTest.useCustomer("<CustomerDefinition versionCode='2' inboxTabName='Jobs' draftTabName='Started'/>");
        // Home is started again so it reads the customer definition.
        home = AppDriver.start(new Intent(context, HomeActivity.class));
        // The customer's draft tab name replaces the default label.
        assertTrue(tab(R.id.home_tab_draft).startsWith("Started"));
    }

    @Test
    public void searchMatchesListingValuesAndTheSortButtonCyclesAlphabetAndDate() throws Exception {
        save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Depot", null);
        save("site_visit", FormListInstance.InspectionStatus.DRAFT, null, "client", "Acme", null);
        save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Yard", null);
        ListView list = openHomeList(1);
        // The search box and sort buttons live in the list fragment's view, two levels above the
        // list.
        View fragment = (View) list.getParent().getParent();
        EditText search = (EditText) fragment.findViewById(R.id.search_filter);

        assertEquals(Arrays.asList("Depot", "Acme", "Yard"), rows(list));
        // Matching ignores case: "dEp" still finds Depot.
        search.setText("dEp");
        assertEquals(Arrays.asList("Depot"), awaitRows(list, 1));
        search.setText("de");
        // The shorter term keeps all three rows.
        assertEquals(3, awaitRows(list, 3).size());
        search.setText("");
        // Clearing the search brings back the full list before sorting starts.
        AppDriver.idle();

        List<List<String>> orders = new ArrayList<List<String>>();
        // Each round clicks whichever sort button is shown, alphabetical or date, and records the
        // row order it gives.
        for (int i = 0; i < 4; i++) {
            View alphabetical = fragment.findViewById(R.id.button_sort_forms_alphabetical);
            (alphabetical.isShown() ? alphabetical : fragment.findViewById(R.id.button_sort_forms_date)).performClick();
            AppDriver.idle();
            orders.add(rows(list));
        }
        // Four clicks give four distinct orders, each depending on the click before it.
        assertEquals(Arrays.asList(
                Arrays.asList("Acme", "Yard", "Depot"),
                Arrays.asList("Depot", "Acme", "Yard"),
                Arrays.asList("Yard", "Acme", "Depot"),
                Arrays.asList("Yard", "Depot", "Acme")), orders);
    }

    @Test
    public void deleteFromTheTitleBarRemovesTheSelectedRowsFieldsAndFiles() throws Exception {
        FormInstance depot = save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Depot", null);
        FormInstance yard = save("site_inspection", FormListInstance.InspectionStatus.DRAFT, "general", "site_name", "Yard", null);
        // A file stored for the Depot form; its folder must go when the form is deleted.
        File photo = FormFiles.createNewFormFile(context, ".png", depot);
        ListView list = openHomeList(1);

        ((View) list.getParent().getParent()).findViewById(R.id.select_button).performClick();
        // The title bar's buttons are found by their content description, which is the label text.
        titleBarButton(R.string.settings_bar_delete).performClick();
        AppDriver.idle();
        // Delete asks for confirmation first; the positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_button).performClick();
        AppDriver.idle();

        assertEquals(0, list.getAdapter().getCount());
        assertTrue(tab(R.id.home_tab_draft).endsWith("(0)"));
        assertEquals(0, new FormListInstanceDao(context).getAll(FormListInstance.InspectionBox.DRAFT).size());
        // Deleting removes the forms' field rows as well as their list entries.
        assertTrue(new FormFieldDao(context).getFieldsForForm(depot.getId()).isEmpty());
        assertTrue(new FormFieldDao(context).getFieldsForForm(yard.getId()).isEmpty());
        // The folder holding the form's file is removed, not only the file.
        assertFalse(photo.getParentFile().exists());
    }

    @Test
    public void cloneFromTheTitleBarMakesDraftsWithTheFieldsMarkedForCloning() throws Exception {
        FormInstance parent = form("site_visit", FormListInstance.InspectionStatus.DRAFT, null, "client", "Acme", null);
        // The "area" value is not marked for cloning, so copies must leave it empty.
        fill(parent, null, "area", "North", null);
        // Saved directly rather than through save so the second field can be added first.
        new FormManager(context).createForm(parent);
        ListView list = openHomeList(1);

        // Ticks the row's own checkbox rather than selecting all rows.
        list.getChildAt(0).findViewById(R.id.selector_checkbox).performClick();
        // Clone follows the selection, also after a visit to the new-form tab
        home.findViewById(R.id.home_tab_new_form).performClick();
        home.findViewById(R.id.home_tab_draft).performClick();
        AppDriver.idle();
        View clone = titleBarButton(R.string.settings_bar_clone);
        assertTrue(clone.isEnabled());
        clone.performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's number picker sets how many copies to make; 3 copies plus the original give
        // four drafts.
        findView(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Four drafts: the original and its three copies.
        assertTrue(tab(R.id.home_tab_draft).endsWith("(4)"));
        List<FormListInstance> drafts = new FormListInstanceDao(context).getAll(FormListInstance.InspectionBox.DRAFT);
        // The first three draft entries are taken as the copies.
        for (FormListInstance copy : drafts.subList(0, 3)) {
            FormInstance read = new FormInstanceDao(context).get(copy.getId());
            assertEquals("Acme", read.getFieldValue("client"));
            // Copies keep "client" and have no "area" field at all, so the value is null.
            assertNull(read.getFieldValue("area"));
        }
    }

    @Test
    public void createOnANewFormMakesAChildFormPerDropdownCount() throws Exception {
        // The purchase is recorded before home starts, so the inventory check behind the locked
        // message finds it.
        TestPurchases.record(context.getPackageName() + context.getString(R.string.in_app_product_custom_forms));
        openHomeList(0);
        GridView tiles = (GridView) home.findViewById(R.id.compose_grid);
        // The locked tile's dialog leads to the inventory check, which finds the purchase.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        AppDriver.idle();
        // OK on the locked message runs that check.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_button).performClick();
        AppDriver.idle();
        // The second tap on the same tile opens the editor.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        Activity editor = AppDriver.start(AppDriver.awaitNextActivity(home));

        // The first EditText and the first Spinner in the editor are the ones set.
        findView(editor.getWindow().getDecorView(), EditText.class).setText("Acme");
        // Spinner selection 2 leads to three child forms, as the draft count below checks.
        findView(editor.getWindow().getDecorView(), Spinner.class).setSelection(2);
        editor.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();

        List<FormListInstance> drafts = new FormListInstanceDao(context).getAll(FormListInstance.InspectionBox.DRAFT);
        // The completed parent leaves the drafts box, so only the three children remain there.
        assertEquals(3, drafts.size());
        for (FormListInstance draft : drafts) {
            assertEquals("site_visit", draft.getFormLabel());
            assertEquals("Acme", draft.getFieldValue("client"));
        }
    }

    @Test
    public void inboxOfACustomerWithAServerShowsItsDownloadedForms() throws Exception {
        definitions.saveCustomerDefinition("<CustomerDefinition versionCode='1' hostUrl='http://localhost:9'"
                + " supportEmailAddresses='support@example.com'/>");
        // Stored as a download from the server, so it goes to the inbox.
        new FormManager(context).createFormFromServer(form("site_inspection", FormListInstance.InspectionStatus.DOWNLOADED,
                "general", "site_name", "North Depot", null));

        // With a server there is an inbox tab, so pager page 1 is the inbox here, while without
        // one it is the draft list.
        ListView inbox = openHomeList(1);

        assertEquals(Arrays.asList("North Depot"), rows(inbox));
        assertTrue(tab(R.id.home_tab_inbox).endsWith("(1)"));
        // The downloaded form does not count as a draft.
        assertTrue(tab(R.id.home_tab_draft).endsWith("(0)"));
    }

    /** Launches the app to its home screen and returns the list shown on the given tab. */
    private ListView openHomeList(int tabIndex) throws Exception {
        // launch returns the splash, whose next intent starts home.
        home = AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));
        // Takes off the activity home asked for on start, so it does not stand in front of what
        // later taps start.
        shadowOf(home).getNextStartedActivity();
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
        // position.
        View page = ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tabIndex).getView();
        return (ListView) page.findViewById(R.id.record_list);
    }

    private FormInstance save(String label, FormListInstance.InspectionStatus status, String tab, String field,
                              String value, ReportLevel level) throws Exception {
        // Builds the form and stores it at once, returning the stored instance.
        return new FormManager(context).createForm(form(label, status, tab, field, value, level));
    }

    private FormInstance form(String label, FormListInstance.InspectionStatus status, String tab, String field,
                              String value, ReportLevel level) throws Exception {
        // Tab and field names are looked up in the definition of the given label.
        FormInstance form = new FormInstance(context, definitions.getAppDefinition(label));
        fill(form, tab, field, value, level);
        form.setInspectionStatus(status);
        // Bumps the shared clock before use, so the first form gets the base time plus one minute.
        form.setUpdateTimestamp(new Date(time += 60000));
        return form;
    }

    private void fill(FormInstance form, String tab, String field, String value, ReportLevel level) {
        ComponentValueField valueField = new ComponentValueField(field, value);
        // A null level leaves the field without a report level, so its row shows no badge.
        valueField.setReportLevel(level);
        // The component comes from the definition by tab and field; tab is null for untabbed
        // forms.
        form.addField(valueField, form.getDefinition().getFormComponentForField(tab, null, field), null, null);
    }

    private List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        // Reads each shown row's first listing field, in screen order; rows not laid out are not
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.listing_field_1)).getText().toString());
        }
        return texts;
    }

    /** Waits for the debounced search, whose filter runs on a thread of its own. */
    private List<String> awaitRows(ListView list, int count) throws Exception {
        // Up to 50 rounds of idling and a 20 ms sleep, about one second, until the adapter and the
        // laid-out rows both hold the count; it returns the rows either way, so a timeout shows up
        // in the caller's assertion.
        for (int i = 0; i < 50 && (list.getAdapter().getCount() != count || list.getChildCount() != count); i++) {
            AppDriver.idle();
            Thread.sleep(20);
        }
        AppDriver.idle();
        return rows(list);
    }

    private String tab(int id) {
        return ((TextView) home.findViewById(id).findViewById(R.id.button_text)).getText().toString();
    }

    private View titleBarButton(int labelResId) {
        ArrayList<View> found = new ArrayList<View>();
        // Matches on content description; get(0) throws when no view has that label.
        home.getWindow().getDecorView().findViewsWithText(found, context.getString(labelResId), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        // Depth-first and the root is checked first; the first match in child order is returned,
        // or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
