/*
 * Robolectric tests that work the edit screen through its views, as a user would, and check what
 * is stored. open starts the home screen and can first save a variant of site_inspection.xml made
 * by text replacement as a synced definition, then starts EditTabbedActivity for a form label. The
 * helpers find a field by its full data field name with a depth-first walk of the view tree, then
 * type into it, tick it, tap it, fill its date and time picker or pick a row option. Tests call
 * AppDriver.idle after actions so posted work such as layout, spinner selection and listeners runs
 * before the assertions. setUp resets the database and turns on real spinner selection, and
 * tearDown turns it off.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beardedhen.androidbootstrap.f;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.ui.widgets.TabButton;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.formsonmobile.lite.custom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen of the shipped site_inspection definition (and of variants of it saved as a
 * synced definition would be), opened with the intent the home screen builds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
public class EditFieldsTest {

    /**
     * openSiteMore puts these rows in front of the asset_tag row. Each row exercises one field
     * rule: an auto-increment reference with a 7 character limit and a pattern, suggestions from
     * an option list, a dropdown whose options depend on a parent field, a numeric range, a
     * time-only field and a date-time field with its own display format.
     */
    private static final String MORE_ROWS = "<Row><TextField dataFieldName=\"ref_no\" label=\"Ref\" autoIncrement=\"true\""
            + " maxLength=\"7\" hint=\"INV0001\" validatorRegEx=\"([A-Z]{3}[0-9]{4})?\" validatorMessage=\"AAA9999\"/></Row>"
            + "<Row><TextField dataFieldName=\"contractor\" label=\"Contractor\" optionListName=\"contractors\"/></Row>"
            + "<Row><Dropdown dataFieldName=\"area\" label=\"Area\" optionListName=\"areas\"/></Row>"
            + "<Row><Dropdown dataFieldName=\"town\" label=\"Town\" optionListName=\"towns\" parentValueFieldName=\"area\"/></Row>"
            + "<Row><Dropdown dataFieldName=\"grade\" label=\"Grade\" optionsRange=\"3-1,x\"/></Row>"
            + "<Row><DateTimeField dataFieldName=\"arrival\" label=\"Arrival\" inputType=\"time\"/></Row>"
            + "<Row><DateTimeField dataFieldName=\"left\" label=\"Left\" inputType=\"datetime\" formatSpecifier=\"dd/MM/yyyy HH:mm\"/></Row>";
    /**
     * Each town's parentListItemValue matches an area value, n or s, so Leeds and York belong to
     * North and Bristol to South.
     */
    private static final String MORE_LISTS = "<OptionList name=\"contractors\"><Option label=\"Acme Build\"/><Option label=\"Bolt Ltd\"/></OptionList>"
            + "<OptionList name=\"areas\"><Option label=\"North\" value=\"n\"/><Option label=\"South\" value=\"s\"/></OptionList>"
            + "<OptionList name=\"towns\"><Option label=\"Leeds\" value=\"leeds\" parentListItemValue=\"n\"/>"
            + "<Option label=\"York\" value=\"york\" parentListItemValue=\"n\"/><Option label=\"Bristol\" value=\"bristol\" parentListItemValue=\"s\"/></OptionList>";

    @Before
    public void setUp() {
        // A spinner reports its selection after layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The database is reset before each test, so forms and counters saved by one test can't
        // affect the next.
        AppDriver.resetDatabase();
    }

    @After
    public void tearDown() {
        // The property is cleared so later test classes get Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void valuesPickedInEachFieldAreCollectedInTheirStoredFormats() throws Exception {
        // The company name is stored before the screen opens, so the line checked at the end can
        // show it.
        AppPreferences.setCompanyDetail(RuntimeEnvironment.getApplication(), "companyName", "Acme Ltd");
        EditTabbedActivity edit = open("site_inspection");

        type(edit, "general-site_name", "Depot 4");
        ((Spinner) field(edit, "general-condition").findViewById(R.id.spinner_field)).setSelection(2);
        // The weather choice is made by tapping the view showing "Wet" inside that field; the
        // stored value is its lower case form.
        touch(find(field(edit, "general-weather"), "Wet"));
        field(edit, "general-safe_access").findViewById(R.id.checkbox).performClick();

        // Clicking the hazards field opens a dialog holding the checklist.
        field(edit, "general-hazards").findViewById(R.id.edit_field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.checklist);
        // A ListView creates its row views only during layout, so without measure and layout
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        ((CheckBox) list.getChildAt(2).findViewById(R.id.item_check)).setChecked(true);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_check)).setChecked(true);
        // The OK button writes the ticked items back to the field; rows are ticked in the order 2
        // then 0, and the assertion below expects the values joined with "|".
        picker.findViewById(R.id.ok_button).performClick();

        // Picks 5 March 2026; the hour and minute are passed as 0 because this field stores only
        // the date.
        pick(edit, "general-visit_date", AlertDialog.BUTTON_POSITIVE, 0, 0);
        ((android.widget.RatingBar) field(edit, "general-cleanliness").findViewById(R.id.rating_bar)).setRating(4);
        // With real spinner selection, the condition choice is reported only once layout has run,
        // so the idle must come before collectFormData.
        AppDriver.idle();
        AppDriver.shot(edit, "edit_fields_general");
        // Field values are read from formInstance, which holds only what collectFormData copied
        // from the views.
        edit.collectFormData();

        assertEquals("Depot 4", edit.formInstance.getFieldValue("general-site_name"));
        // Spinner position 2 stores the option value "poor".
        assertEquals("poor", edit.formInstance.getFieldValue("general-condition"));
        assertEquals("wet", edit.formInstance.getFieldValue("general-weather"));
        assertEquals("1", edit.formInstance.getFieldValue("general-safe_access"));
        assertEquals("electrical|slips", edit.formInstance.getFieldValue("general-hazards"));
        assertEquals("2026-03-05", edit.formInstance.getFieldValue("general-visit_date"));
        // The rating of 4 is stored as the float text "4.0".
        assertEquals("4.0", edit.formInstance.getFieldValue("general-cleanliness"));
        assertTrue(find(edit.getWindow().getDecorView(), "Inspected for Acme Ltd").isShown());
    }

    @Test
    public void totalsFollowTypingAndRowInsertAndDelete() throws Exception {
        // The variant adds sum aggregation to the Price column, so the table gets a footer total
        // for prices.
        EditTabbedActivity edit = open("site_sums", "label=\"Price\" layoutWeight=\"1\" inputType=\"numberDecimal\"/>",
                "label=\"Price\" layoutWeight=\"1\" inputType=\"numberDecimal\" aggregateFunction=\"sum\"/>");
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();

        type(edit, "details-items[0]:qty", "3");
        // A lone "." is typed first, then replaced by 2.5, with idles in between; the line total
        // must then be 3 × 2.5 = 7.5.
        type(edit, "details-items[0]:price", ".");
        AppDriver.idle();
        type(edit, "details-items[0]:price", "2.5");
        AppDriver.idle();
        assertEquals("7.5", text(edit, "details-items[0]:line_total"));

        // holder climbs from the qty field to the nearest ancestor holding an add button, and that
        // row's add button adds row 1.
        holder(field(edit, "details-items[0]:qty"), R.id.form_list_add_button).findViewById(R.id.form_list_add_button).performClick();
        AppDriver.idle();
        type(edit, "details-items[1]:qty", "2");
        type(edit, "details-items[1]:price", "1");
        AppDriver.idle();
        // Row 1 gives 2 × 1 = 2, so the items total is 7.5 + 2 = 9.5 and the price footer is 2.5 +
        // 1 = 3.5.
        assertEquals("9.5", text(edit, "details-items_total"));
        assertEquals("3.5", priceFooter(edit).getText().toString());

        // Deleting row 0 moves the old row 1 up to index 0, so the totals become 2.0 and 1.0 and
        // row 0 now shows qty 2.
        rowOption(edit, "details-items[0]:qty", "Delete row");
        // The delete waits for the yes button in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        AppDriver.idle();
        AppDriver.shot(edit, "edit_fields_table");

        assertEquals("2.0", text(edit, "details-items_total"));
        assertEquals("1.0", priceFooter(edit).getText().toString());
        assertEquals("2", text(edit, "details-items[0]:qty"));
    }

    @Test
    public void aDeletedRowStaysDeletedWhenTheFormIsSavedAgain() throws Exception {
        EditTabbedActivity edit = open("site_inspection");
        type(edit, "general-site_name", "Depot");
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();
        holder(field(edit, "details-items[0]:qty"), R.id.form_list_add_button).findViewById(R.id.form_list_add_button).performClick();
        type(edit, "details-items[1]:qty", "5");
        // The draft save stores the form and gives formInstance an id, which the reopen below
        // uses.
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();

        // A copy of the original intent with the saved instance id opens that saved form rather
        // than a new one.
        Intent intent = new Intent(edit.getIntent()).putExtra(EditBaseActivity.formInstanceIdKey, edit.formInstance.getId().intValue());
        EditTabbedActivity reopened = (EditTabbedActivity) AppDriver.start(intent);
        ((TabHost) reopened.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();
        // This time the row is removed with its own delete button rather than through the options
        // dialog.
        holder(field(reopened, "details-items[1]:qty"), R.id.form_list_delete_button).findViewById(R.id.form_list_delete_button).performClick();
        AppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        AppDriver.idle();
        reopened.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();

        // The value is read back from the database through FormInstanceDao, so it checks the
        // second save and not the screen; row 1's qty must be gone.
        assertNull(new FormInstanceDao(edit).get(edit.formInstance.getId()).getFieldValue("details-items[1]:qty"));
    }

    @Test
    public void hideRuleHidesItsRowWhileTheBoxIsTicked() throws Exception {
        EditTabbedActivity edit = open("site_inspection");
        // The notes field is taken before the clicks, and the same view is checked each time.
        View notes = field(edit, "general-access_notes");
        View safeAccess = field(edit, "general-safe_access").findViewById(R.id.checkbox);
        assertTrue(notes.isShown());

        // Each click toggles the checkbox, and the idle lets the hide rule run before visibility
        // is checked.
        safeAccess.performClick();
        AppDriver.idle();
        assertFalse(notes.isShown());

        safeAccess.performClick();
        AppDriver.idle();
        assertTrue(notes.isShown());
    }

    @Test
    public void aListRowHideRuleFollowsItsRowWhenARowIsInsertedAbove() throws Exception {
        // The variant puts a Note row with hide="done:1" and a Done checkbox row into each defects
        // list item, so a row's note hides while its own Done box is ticked.
        EditTabbedActivity edit = open("site_done", "<TextField dataFieldName=\"defect\" label=\"Defect\"/>",
                "<TextField dataFieldName=\"defect\" label=\"Defect\"/></Row><Row hide=\"done:1\">"
                        + "<TextField dataFieldName=\"note\" label=\"Note\"/></Row><Row><CheckBoxField dataFieldName=\"done\" label=\"Done\"/>");
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();

        // Row 0 is ticked, then a new empty row is inserted above it, which moves the ticked row
        // to index 1.
        tick(edit, "details-defects[0]:done");
        rowOption(edit, "details-defects[0]:defect", "Insert row");
        // The new row 0 is ticked and the moved row 1 is unticked; the assertions below pass only
        // if each rule follows its own row after the shift.
        tick(edit, "details-defects[0]:done");
        tick(edit, "details-defects[1]:done");

        assertFalse(field(edit, "details-defects[0]:note").isShown());
        assertTrue(field(edit, "details-defects[1]:note").isShown());
    }

    @Test
    public void aRowOptionCancelledWithBackBeforeItActsChangesNothing() throws Exception {
        EditTabbedActivity edit = open("site_inspection");
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();
        // Opens the row options dialog of the first defects row.
        holder(field(edit, "details-defects[0]:defect"), R.id.options_button).findViewById(R.id.options_button).performClick();
        AppDriver.idle();
        Dialog options = ShadowDialog.getLatestDialog();
        ((View) find(options.getWindow().getDecorView(), "Insert row").getParent()).performClick();
        // Back is pressed straight after the click, before the idle that would let posted work
        // run.
        options.onBackPressed();
        AppDriver.idle();

        // The view-tree overload of field returns null instead of throwing, so it can check that
        // no row 1 was inserted.
        assertNull(field(edit.getWindow().getDecorView(), "details-defects[1]:defect"));
    }

    @Test
    public void guidancePopsUpOnlyWhileTheGuidanceButtonIsOn() throws Exception {
        EditTabbedActivity edit = open("site_inspection");
        View siteName = field(edit, "general-site_name").findViewById(R.id.edit_field);

        // A touch, not a click, on the site name field brings up its guidance popup.
        touch(siteName);
        AppDriver.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(find(popup.getContentView(), "Use the name on the site board") != null);

        // The guidance button is found by matching its shown text against f.a("fa-info-circle");
        // clicking it must close the open popup.
        find(edit.getWindow().getDecorView(), f.a("fa-info-circle")).performClick();
        assertFalse(popup.isShowing());
        touch(siteName);
        AppDriver.idle();
        // getLatestPopupWindow returns the most recent popup, possibly the one already closed, so
        // this holds only if no newly shown popup appears.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void wizardNextStaysOnATabWithMissingFieldsThenUnlocksTheNextTab() throws Exception {
        // The variant turns on tab wizard mode and makes the asset tag mandatory.
        EditTabbedActivity edit = open("site_wizard", "<AppDefinition>", "<AppDefinition tabWizard=\"true\">",
                "label=\"Asset tag\"", "label=\"Asset tag\" style=\"mandatory\"");
        TabHost tabs = (TabHost) edit.findViewById(android.R.id.tabhost);
        View next = edit.findViewById(R.id.save_draft_button);
        View detailsTab = find(tabs, "Details");
        // find returns the text view showing "Details", so the loop climbs its parents to the
        // TabButton, whose enabled state marks a locked tab.
        while (!(detailsTab instanceof TabButton)) {
            detailsTab = (View) detailsTab.getParent();
        }
        assertFalse(detailsTab.isEnabled());

        // In wizard mode the save_draft_button view acts as Next.
        next.performClick();
        AppDriver.idle();
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(detailsTab.isEnabled());

        // The site name alone does not move the wizard on, because the mandatory asset tag is
        // still empty.
        type(edit, "general-site_name", "Depot");
        next.performClick();
        AppDriver.idle();
        // A field required only for completion holds the wizard too.
        assertEquals(0, tabs.getCurrentTab());

        type(edit, "general-asset_tag", "A-1");
        next.performClick();
        AppDriver.idle();
        // With both fields filled, Next moves to tab 1 and enables it.
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(detailsTab.isEnabled());
        // The test expects no wizard limit left and the complete button shown once the Details tab
        // is reached.
        assertNull(edit.formInstance.getCurrentWizardLimitIndex());
        assertTrue(edit.findViewById(R.id.save_complete_button).isShown());
    }

    @Test
    public void dateTimeFieldsStoreTimesAndDateTimesAndCanBeCleared() throws Exception {
        EditTabbedActivity edit = openSiteMore();

        // The time field gets 09:30 and the date-time field 5 March 2026 at 17:05; the neutral
        // button on the visit date picker clears that field.
        pick(edit, "general-arrival", AlertDialog.BUTTON_POSITIVE, 9, 30);
        pick(edit, "general-left", AlertDialog.BUTTON_POSITIVE, 17, 5);
        pick(edit, "general-visit_date", AlertDialog.BUTTON_NEUTRAL, 0, 0);
        edit.collectFormData();

        assertEquals("09:30", text(edit, "general-arrival"));
        // A time is stored as hours, minutes, seconds and milliseconds plus a four digit offset;
        // the pattern accepts any offset, so the test runs in any time zone.
        assertTrue(edit.formInstance.getFieldValue("general-arrival").matches("09:30:00\\.000[+-]\\d{4}"));
        // The display uses the formatSpecifier dd/MM/yyyy HH:mm, while the stored form stays year
        // first as in the next check.
        assertEquals("05/03/2026 17:05", text(edit, "general-left"));
        assertTrue(edit.formInstance.getFieldValue("general-left").matches("2026-03-05 17:05:00\\.000[+-]\\d{4}"));
        assertEquals("", edit.formInstance.getFieldValue("general-visit_date"));
    }

    @Test
    public void dropdownsTakeRangesAndTheOptionsOfTheParentChoice() throws Exception {
        EditTabbedActivity edit = openSiteMore();
        Spinner town = (Spinner) field(edit, "general-town").findViewById(R.id.spinner_field);

        // The range "3-1,x" counts down from 3 to 1 and then adds x; values wraps every item value
        // in commas, so four items give ",3,2,1,x,".
        assertEquals(",3,2,1,x,", values((Spinner) field(edit, "general-grade").findViewById(R.id.spinner_field)));
        // Only Leeds and York show, the towns of the area's first option, North.
        assertEquals(",leeds,york,", values(town));
        ((Spinner) field(edit, "general-area").findViewById(R.id.spinner_field)).setSelection(1);
        AppDriver.idle();
        // Choosing South (position 1) cuts the town list down to Bristol, and that becomes the
        // stored town.
        assertEquals(",bristol,", values(town));
        edit.collectFormData();
        assertEquals("bristol", edit.formInstance.getFieldValue("general-town"));
    }

    @Test
    public void textFieldRulesLimitCheckSuggestAndIncrement() throws Exception {
        EditTabbedActivity edit = openSiteMore();
        EditText ref = (EditText) field(edit, "general-ref_no").findViewById(R.id.edit_field);
        AutoCompleteTextView contractor = (AutoCompleteTextView) field(edit, "general-contractor").findViewById(R.id.edit_field);
        // The contractor field gets focus before its suggestion adapter is checked; the adapter
        // holds the two contractors options.
        contractor.requestFocus();
        assertEquals(2, contractor.getAdapter().getCount());
        assertEquals("INV0001", ref.getHint().toString());

        type(edit, "general-site_name", "Depot");
        // "inv99" breaks the pattern, which wants three capitals and four digits.
        ref.setText("inv99");
        // Drafts check only the fields required for drafts, so the complete save shows the rule.
        edit.findViewById(R.id.save_complete_button).performClick();
        AppDriver.idle();
        assertEquals("AAA9999", ref.getError().toString());

        // Eight characters are cut to the maxLength of 7, giving INV0099, which does match the
        // pattern.
        ref.setText("INV00999");
        assertEquals("INV0099", ref.getText().toString());
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        // The screen closing after the draft save shows the save went through.
        assertTrue(edit.isFinishing());
        // A new form opened from the same intent gets the next reference: 0099 plus one is
        // INV0100, still padded to four digits.
        EditTabbedActivity next = (EditTabbedActivity) AppDriver.start(edit.getIntent());
        assertEquals("INV0100", text(next, "general-ref_no"));
    }

    /** Site Inspection with the extra rows and option lists. */
    private static EditTabbedActivity openSiteMore() throws Exception {
        // Two replacement pairs: the new rows go in front of the asset_tag row, and the option
        // lists go in front of <Styles>.
        return open("site_more", "<Row><TextField dataFieldName=\"asset_tag\"",
                MORE_ROWS + "<Row><TextField dataFieldName=\"asset_tag\"", "<Styles>", MORE_LISTS + "<Styles>");
    }

    /** Opens the edit screen for a label; replacement pairs first make it a variant of site_inspection. */
    static EditTabbedActivity open(String label, String... replacements) throws Exception {
        // launch starts the app; the activity it opens next is then started to get the home
        // screen.
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));
        if (replacements.length > 0) {
            // The \A delimiter makes Scanner return the whole asset as one token. The form label
            // is replaced, so the variant is saved as a separate form under the new label.
            String xml = new Scanner(home.getAssets().open("definitions/site_inspection.xml"), "UTF-8").useDelimiter("\\A").next()
                    .replace("formLabel=\"site_inspection\"", "formLabel=\"" + label + "\"");
            // replacements are read as target and replacement pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException. String.replace changes every match, and a target
            // that isn't found leaves the text as it was.
            for (int i = 0; i < replacements.length; i += 2) {
                xml = xml.replace(replacements[i], replacements[i + 1]);
            }
            // With no replacements nothing is saved, and the label must name a definition that
            // already exists, such as the shipped site_inspection.
            InputHoundApplication.getFormManager().saveSyncedDefinition(xml);
        }
        Intent intent = new Intent(home, EditTabbedActivity.class);
        // The label extra tells the edit screen which form definition to open.
        intent.putExtra("com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL", label);
        return (EditTabbedActivity) AppDriver.start(intent);
    }

    /** Picks 5 March 2026 and the given time in a field's picker and presses a button. */
    private static void pick(Activity edit, String name, int button, int hour, int minute) {
        // A touch on the field opens its picker dialog, which is then taken as the latest dialog.
        touch(field(edit, name).findViewById(R.id.edit_field));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_time_picker_date)).updateDate(2026, 2, 5);
        ((TimePicker) picker.findViewById(R.id.date_time_picker_time)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.date_time_picker_time)).setMinute(minute);
        // Pressing the given button makes the dialog apply or clear the value, depending on which
        // button it is.
        picker.getButton(button).performClick();
        AppDriver.idle();
    }

    private static String values(Spinner spinner) {
        // Starting with a comma and adding one after each value gives ",3,2,1,x," for four items
        // and "," for an empty spinner.
        StringBuilder values = new StringBuilder(",");
        for (int i = 0; i < spinner.getCount(); i++) {
            values.append(((OptionListItem) spinner.getItemAtPosition(i)).getValue()).append(",");
        }
        return values.toString();
    }

    /**
     * Throws an AssertionError naming the missing field, so a wrong name fails the test at once.
     */
    static FormComponentView<?> field(Activity activity, String name) {
        FormComponentView<?> view = field(activity.getWindow().getDecorView(), name);
        if (view == null) {
            throw new AssertionError("no field " + name);
        }
        return view;
    }

    /**
     * Walks the tree depth-first in pre-order and returns the first view whose full data field
     * name matches, or null. The loop checks ViewGroup on each pass, so a plain view ends the
     * search at once.
     */
    private static FormComponentView<?> field(View view, String name) {
        if (view instanceof FormComponentView && name.equals(((FormComponentView<?>) view).getFullDataFieldName())) {
            return (FormComponentView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FormComponentView<?> found = field(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * contentEquals compares against the CharSequence as shown, so a styled text still matches its
     * plain words; the first match in depth-first order wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest ancestor of a view that holds the given id. */
    private static View holder(View view, int id) {
        // findViewById also matches the view itself, so the view passed in can be the result; if
        // no ancestor holds the id, the climb fails with an exception once it passes the top of
        // the tree.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The items table's footer cell under the price column (the third). */
    private static TextView priceFooter(Activity activity) {
        // The footer container is reached from the first row's qty field, so the items table must
        // have a row 0.
        ViewGroup footer = (ViewGroup) holder(field(activity, "details-items[0]:qty"), R.id.table_aggregate_cell_container)
                .findViewById(R.id.table_aggregate_cell_container);
        return (TextView) footer.getChildAt(2).findViewById(R.id.edit_field);
    }

    private static void tick(Activity activity, String name) {
        // Clicking the checkbox toggles it, and the idle lets hide rules act before the caller
        // checks them.
        field(activity, name).findViewById(R.id.checkbox).performClick();
        AppDriver.idle();
    }

    /** Picks an option in the row options dialog of the list row holding the named field. */
    private static void rowOption(Activity activity, String name, String option) {
        // The options button of the row holding the field is clicked, then the option's text is
        // found in the dialog that opens.
        holder(field(activity, name), R.id.options_button).findViewById(R.id.options_button).performClick();
        AppDriver.idle();
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).getParent()).performClick();
        AppDriver.idle();
    }

    private static void type(Activity activity, String name, String value) {
        ((EditText) field(activity, name).findViewById(R.id.edit_field)).setText(value);
    }

    private static String text(Activity activity, String name) {
        // Reads what the field shows, not the value stored in formInstance.
        return ((TextView) field(activity, name).findViewById(R.id.edit_field)).getText().toString();
    }

    /**
     * A down and an up event at (1, 1) make a tap, for views that act on touch rather than on
     * click, such as the date fields, the weather options and the guidance popup.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
