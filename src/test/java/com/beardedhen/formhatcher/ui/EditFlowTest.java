/*
 * setUp saves two synced definitions and drives the launch to home, keeping home's controller.
 * Each test then opens an editor from the compose grid through open or newForm. These capture the
 * editor's intent, pause and stop home, and start the editor from that intent. backHome hands the
 * editor's result back to home and brings it forward again. The stored outcome is read back
 * through the list and instance DAOs, and prompts through the latest dialog's views.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.androidbootstrap.f;
import com.billing.inapp.util.TestPurchases;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New form from the compose tab (behind the custom-forms purchase gate), save as draft and as
 * completed, back with unsaved changes, and reopening a saved form from its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller so tests can pause, stop, restart and resume home around each editor,
     * as happens when another activity covers it.
     */
    private ActivityController<HomeActivity> home;
    /**
     * Intent of the editor opened last; backHome passes it as the request when it delivers the
     * editor's result to home.
     */
    private Intent editIntent;

    /** Two made-up definitions as a sync would save them: one without tabs, one with. */
    private static final String QUICK_NOTE = "<FormDefinition formTitle=\"Quick Note\" formLabel=\"quick_note\""
            + " formColour=\"fomGreen\" versionCode=\"1\" versionName=\"1.0\" requiresSubscription=\"false\">"
            + "<ListingDefinition><ListingField dataFieldName=\"note\"/></ListingDefinition><AppDefinition>"
            + "<Row><TextField dataFieldName=\"note\" label=\"Note\"/></Row>"
            + "<Row><CheckBoxMultiField dataFieldName=\"tags\" label=\"Tags\" optionListName=\"noteTags\"/></Row>"
            + "</AppDefinition></FormDefinition>";
    /**
     * Checklist puts its fields in tab "main", so stored keys carry that prefix, e.g. "main-note",
     * and its owner field is required. Quick Note's tags field names the option list "noteTags",
     * and setUp saves no option list.
     */
    private static final String CHECKLIST = "<FormDefinition formTitle=\"Checklist\" formLabel=\"checklist\""
            + " formColour=\"fomRed\" versionCode=\"1\" versionName=\"1.0\" hasTabs=\"true\" requiresSubscription=\"false\">"
            + "<ListingDefinition><ListingField dataFieldName=\"main-note\"/></ListingDefinition><AppDefinition>"
            + "<FormTab tabId=\"main\" tabLabel=\"Main\"><Row><TextField dataFieldName=\"note\" label=\"Note\"/></Row>"
            + "<Row><TextField dataFieldName=\"owner\" label=\"Owner\" required=\"true\"/></Row></FormTab>"
            + "</AppDefinition></FormDefinition>";

    @Before
    public void setUp() throws Exception {
        AppDriver.resetDatabase();
        // With purchases cleared, each test's first tap on Site Inspection goes through the
        // purchase path in newForm.
        TestPurchases.clear();
        InputHoundApplication.getFormManager().saveSyncedDefinition(QUICK_NOTE);
        InputHoundApplication.getFormManager().saveSyncedDefinition(CHECKLIST);
        // launch returns the splash, whose next started intent is the one for home.
        Intent homeIntent = AppDriver.awaitNextActivity(AppDriver.launch());
        // Built directly rather than through AppDriver.start so the test keeps the controller for
        // later lifecycle steps.
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        AppDriver.idle();
        // the lite edition opens the quick-start help over home at first start
        shadowOf(home.get()).clearNextStartedActivities();
    }

    @Test
    public void lockedDefinitionOpensOnlyAfterThePurchaseAndSavesAsADraftThatReopensWithItsValues() throws Exception {
        // Site Inspection has tabs, so it opens in the tabbed editor.
        Activity edit = newForm();
        assertTrue(edit instanceof EditTabbedActivity);
        type(edit, "Depot");
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();

        // Keys join the tab id and the field name with a hyphen: tab "general" and field
        // "site_name" give "general-site_name".
        FormInstance saved = onlyForm(FormListInstance.InspectionBox.DRAFT);
        assertEquals("Depot", saved.getFieldValue("general-site_name"));
        backHome(edit);
        // Tab labels end with the box's count in parentheses, here one draft.
        assertTrue(tabLabel(R.id.home_tab_draft).endsWith("(1)"));
        // bought, the tile's lock gives way to the plus icon
        View tile = (View) find(home.get().findViewById(R.id.compose_grid), "Site Inspection").getParent();
        assertEquals(f.a("fa-plus-circle"), ((TextView) tile.findViewById(R.id.definition_plus_icon)).getText().toString());

        // the draft list's row opens the same edit screen with the instance id
        home.get().findViewById(R.id.home_tab_draft).performClick();
        AppDriver.idle();
        clickRowShowing("Depot");
        editIntent = AppDriver.awaitNextActivity(home.get());
        // The default of -1 makes a missing extra fail the comparison instead of matching by
        // chance.
        assertEquals((int) saved.getId(), editIntent.getIntExtra(EditBaseActivity.formInstanceIdKey, -1));
        // Home is covered again before the reopened editor starts, as on a device.
        home.pause().stop();
        Activity reopened = AppDriver.start(editIntent);
        // The first text field shows the value stored with the draft.
        assertEquals("Depot", ((EditText) reopened.findViewById(R.id.edit_field)).getText().toString());

        // completed, it moves to the outbox, and home shows that tab
        reopened.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();
        backHome(reopened);
        // The same id shows completing moves the existing instance into the outbox rather than
        // saving a new one.
        assertEquals(saved.getId(), onlyForm(FormListInstance.InspectionBox.OUTBOX).getId());
        assertTrue(home.get().findViewById(R.id.home_tab_outbox).isSelected());
        assertTrue(tabLabel(R.id.home_tab_outbox).endsWith("(1)"));
    }

    @Test
    public void completeSaveIsBlockedByAnEmptyRequiredFieldUntilItIsFilled() throws Exception {
        Activity edit = newForm();
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        edit.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();

        assertEquals(context.getString(R.string.record_save_required_fields), dialogMessage());
        assertFalse(edit.isFinishing());
        // Nothing reaches the outbox while the required field is empty.
        assertEquals(0, new FormListInstanceDao(context).getAll(FormListInstance.InspectionBox.OUTBOX).size());
        // closing the message goes to the tab holding the empty field
        clickDialogButton(R.id.message_positive_button);
        assertEquals(0, ((TabHost) edit.findViewById(android.R.id.tabhost)).getCurrentTab());

        type(edit, "Depot");
        edit.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();
        assertEquals("Depot", onlyForm(FormListInstance.InspectionBox.OUTBOX).getFieldValue("general-site_name"));
        // The result code is what backHome would hand to home.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveOrDiscard() throws Exception {
        Activity edit = newForm();
        // a tab built on the way counts as no change
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        edit.findViewById(R.id.back_button).performClick();
        AppDriver.idle();
        // Building tab 1 while switching to it leaves the editor without changes, so back closes
        // it at once.
        assertTrue("no changes: no prompt", edit.isFinishing());
        backHome(edit);

        edit = newForm();
        type(edit, "Depot");
        edit.findViewById(R.id.back_button).performClick();
        AppDriver.idle();
        assertEquals(context.getString(R.string.record_save_uncomitted_changes_before_exit), dialogMessage());
        assertFalse(edit.isFinishing());

        // The negative button discards: the editor closes and no draft is stored.
        clickDialogButton(R.id.message_negative_button);
        assertTrue(edit.isFinishing());
        assertEquals(0, new FormListInstanceDao(context).getAll(FormListInstance.InspectionBox.DRAFT).size());

        // the same on the screen for forms without tabs
        backHome(edit);
        edit = open("Quick Note");
        // Quick Note first shows the missing option list message; the negative button closes it
        // and keeps the editor open.
        clickDialogButton(R.id.message_negative_button);
        type(edit, "Call back");
        // The system back key reaches the same unsaved-changes prompt as the back button.
        edit.onBackPressed();
        AppDriver.idle();
        assertEquals(context.getString(R.string.record_save_uncomitted_changes_before_exit), dialogMessage());
    }

    @Test
    public void formWithoutTabsOpensInEditActivityWhoseDraftNeedsOnlyTheRequiredForDraftField() throws Exception {
        Activity edit = open("Quick Note");
        assertTrue(edit instanceof EditActivity);
        // Dismisses the missing option list message that Quick Note shows on opening.
        clickDialogButton(R.id.message_negative_button);

        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        // a listing field is required for drafts
        assertEquals(context.getString(R.string.record_save_required_fields), dialogMessage());
        clickDialogButton(R.id.message_positive_button);

        type(edit, "Call back");
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        // An untabbed form stores the field under its plain name, "note", with no tab prefix.
        assertEquals("Call back", onlyForm(FormListInstance.InspectionBox.DRAFT).getFieldValue("note"));
    }

    @Test
    public void tabbedDraftLeavesFieldsRequiredOnlyForCompletionEmpty() throws Exception {
        Activity edit = open("Checklist");
        type(edit, "Fence");
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        FormInstance draft = onlyForm(FormListInstance.InspectionBox.DRAFT);
        assertEquals("Fence", draft.getFieldValue("main-note"));
        // The owner field is required, yet the draft keeps it as an empty string, not null.
        assertEquals("", draft.getFieldValue("main-owner"));
    }

    @Test
    public void missingOptionListAnsweredWithLoginOpensTheLoginDialogAtHome() throws Exception {
        Activity edit = open("Quick Note");
        // The message shows on opening because no "noteTags" list was saved.
        assertEquals(context.getString(R.string.sync_option_list_missing_message), dialogMessage());
        clickDialogButton(R.id.message_positive_button);
        // The positive button takes the login path and closes the editor.
        assertTrue(edit.isFinishing());

        backHome(edit);
        // Once home gets the editor's result, a dialog with the login username field is showing
        // over it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_username));
    }

    private Activity open(String title) throws Exception {
        tap(title);
        // Kept in editIntent so backHome can later return the editor's result against it.
        editIntent = AppDriver.awaitNextActivity(home.get());
        home.pause().stop();
        return AppDriver.start(editIntent);
    }

    /** Opens a new Site Inspection; while it is locked, buys it through the locked message. */
    private Activity newForm() throws Exception {
        tap("Site Inspection");
        // Read without awaitNextActivity because starting nothing is a valid outcome here: a
        // locked tile shows a message instead.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        if (next == null) {
            assertEquals(context.getString(R.string.in_app_no_custom_forms_product), dialogMessage());
            // The purchase is recorded under the package name followed by the custom-forms product
            // id.
            TestPurchases.record(context.getPackageName() + context.getString(R.string.in_app_product_custom_forms));
            // OK on the locked message runs the app's inventory check, which stores the purchase
            clickDialogButton(R.id.message_positive_button);
            tap("Site Inspection");
            // This second tap must start the editor; awaitNextActivity fails otherwise.
            next = AppDriver.awaitNextActivity(home.get());
        }
        editIntent = next;
        // Home is paused and stopped before the editor starts, so backHome can restart it.
        home.pause().stop();
        return AppDriver.start(editIntent);
    }

    private void tap(String title) {
        GridView grid = (GridView) home.get().findViewById(R.id.compose_grid);
        // Finds the shown view with the title and maps it to its grid position; the position is
        // also passed as the item id.
        int position = grid.getPositionForView(find(grid, title));
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppDriver.idle();
    }

    private void backHome(Activity edit) {
        // Delivers the editor's result code and data to home, as the system does for an activity
        // started for a result.
        shadowOf(home.get()).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Home was paused and stopped by open or newForm, so it is restarted and then resumed.
        home.restart().resume();
        AppDriver.idle();
    }

    /** Types into the form's first text field. */
    private static void type(Activity edit, String value) {
        ((EditText) edit.findViewById(R.id.edit_field)).setText(value);
        // Idling runs what the text change posted to the main looper before the test goes on.
        AppDriver.idle();
    }

    private FormInstance onlyForm(FormListInstance.InspectionBox box) throws Exception {
        List<FormListInstance> forms = new FormListInstanceDao(context).getAll(box);
        // Exactly one instance must be in the box; otherwise the assertion fails before any
        // lookup.
        assertEquals(1, forms.size());
        // The instance is loaded again by the list entry's id so its field values can be read.
        return new FormInstanceDao(context).get(forms.get(0).getId());
    }

    private String tabLabel(int id) {
        // Each home tab keeps its label in a button_text child.
        return ((TextView) home.get().findViewById(id).findViewById(R.id.button_text)).getText().toString();
    }

    private void clickRowShowing(String value) {
        View row = find(home.get().getWindow().getDecorView(), value);
        // Climbs from the matched text to its row container; the text must sit inside such a row
        // for the climb to end there.
        while (row.getId() != R.id.record_list_row_container) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first: the first shown TextView whose text matches exactly, in child order, wins;
        // null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The app's message dialog keeps its text in the message_title view.
        return ((TextView) dialog.findViewById(R.id.message_title)).getText().toString();
    }

    private static void clickDialogButton(int id) {
        // Idles afterwards so whatever the button posted runs before the test checks the result.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppDriver.idle();
    }
}
