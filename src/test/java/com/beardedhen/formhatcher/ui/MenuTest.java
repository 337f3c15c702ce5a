/*
 * Checks the app's sliding menu: the items it shows or hides, the activity each item starts, and
 * that clear cache deletes only options no saved form refers to. Every test starts from a reset
 * database. The package-visible static helpers let other tests here reach the home screen, load a
 * customer definition and tap menu rows. item finds a row by its label text, and open taps that
 * row and returns the class of the next activity recorded by the Robolectric shadow.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.db.OptionListItemDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
    }

    @Test
    public void titleBarOpensTheMenuWhoseItemsOpenTheirScreens() throws Exception {
        BaseActivity home = home();

        // barButton matches this label against content descriptions, not visible text.
        barButton(home, R.string.settings_bar_menu).performClick();
        assertTrue(home.slidingMenu.isMenuShowing());
        assertEquals("Version 1.2.22", ((TextView) home.findViewById(R.id.version_no_sliding_menu)).getText().toString());
        // Tapping an item also closes the menu, which the next assertion checks.
        assertEquals(SupportActivity.class.getName(), open(home, R.string.support_menu_item_support));
        assertFalse(home.slidingMenu.isMenuShowing());
        assertEquals(SetupActivity.class.getName(), open(home, R.string.support_menu_item_options));
        assertEquals(HelpActivity.class.getName(), open(home, R.string.support_menu_item_help));
        // Nothing generated yet, so nothing to clear.
        assertEquals(View.GONE, item(home, R.string.support_menu_item_clear_cache).getVisibility());

        // The setup bar button opens the same menu, and the menu button then closes it, so the
        // menu button toggles.
        barButton(home, R.string.settings_bar_setup).performClick();
        assertTrue(home.slidingMenu.isMenuShowing());
        barButton(home, R.string.settings_bar_menu).performClick();
        assertFalse(home.slidingMenu.isMenuShowing());
    }

    @Test
    public void optionsNeedsACustomerWithoutServerAndSupportOneWithSupportOptions() throws Exception {
        home();
        // With a host URL and a support phone number, help hides options and shows support; the
        // second definition has neither, and both flip.
        useCustomer("<CustomerDefinition versionCode='2' hostUrl='http://localhost' supportPhoneNumber='0123'/>");
        // A new HelpActivity is started after each useCustomer, and its menu is the one checked.
        Activity help = AppDriver.start(new Intent(context, HelpActivity.class));
        assertEquals(View.GONE, item(help, R.string.support_menu_item_options).getVisibility());
        assertEquals(View.VISIBLE, item(help, R.string.support_menu_item_support).getVisibility());

        useCustomer("<CustomerDefinition versionCode='3'/>");
        help = AppDriver.start(new Intent(context, HelpActivity.class));
        assertEquals(View.VISIBLE, item(help, R.string.support_menu_item_options).getVisibility());
        assertEquals(View.GONE, item(help, R.string.support_menu_item_support).getVisibility());
    }

    @Test
    public void clearCacheDeletesOnlyTheGeneratedOptionsNoFormUses() throws Exception {
        Activity splash = AppDriver.launch();
        AppFormDefinition definition = InputHoundApplication.getFormManager().getAppDefinition("site_inspection");
        FormInstance form = new FormInstance(context, definition);
        form.addField(new ComponentValueField("site_name", "Depot"), definition.getFormComponentForField("general", null, "site_name"), null, null);
        new FormManager(context).createForm(form);
        OptionListDao lists = new OptionListDao(context);
        // Four options: a plain value, the saved form's generated id, an id no form has, and one
        // built with a null first argument; only SI-deleted is expected to go.
        lists.addItem("sites", new OptionListItem("Depot", "Depot"));
        lists.addItem("sites", new OptionListItem("This form", form.getGeneratedId()));
        lists.addItem("sites", new OptionListItem("Deleted form", "SI-deleted"));
        lists.addItem("sites", new OptionListItem(null, "Listed", "listed"));
        // The form and options are written after the launch starts and before home starts.
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(splash));

        // Visible here because generated options exist, unlike in the first test.
        assertEquals(View.VISIBLE, item(home, R.string.support_menu_item_clear_cache).getVisibility());
        open(home, R.string.support_menu_item_clear_cache);
        // Clear cache asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // A set makes the comparison independent of order.
        TreeSet<String> kept = new TreeSet<String>();
        for (OptionListItem option : new OptionListItemDao(context).getAll("sites")) {
            kept.add(option.getValue());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("Depot", form.getGeneratedId(), "listed")), kept);
    }

    /** Launches the app to its home screen and drops the quick-start help it asks for. */
    static BaseActivity home() throws Exception {
        Activity splash = AppDriver.launch();
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(splash));
        // Clearing here means a later getNextStartedActivity on home sees only activities started
        // after this returns.
        shadowOf(home).clearNextStartedActivities();
        return (BaseActivity) home;
    }

    /** Saves and loads a customer definition as a sync does. */
    static void useCustomer(String xml) throws Exception {
        FormDefinitionManager manager = InputHoundApplication.getFormManager();
        manager.saveCustomerDefinition(xml);
        manager.loadCustomerDefinition();
    }

    /** Taps the sliding menu's item and returns the class of the activity it started, if any. */
    static String open(Activity activity, int labelRes) {
        item(activity, labelRes).performClick();
        AppDriver.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when the item starts no activity, as with clear cache, which shows a
        // dialog.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Returns the whole row, not its label, so visibility and clicks act on the row; every child
     * must hold a menu_option_label view, and a missing item fails the test.
     */
    static View item(Activity activity, int labelRes) {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.sliding_menu);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = (TextView) items.getChildAt(i).findViewById(R.id.menu_option_label);
            if (activity.getString(labelRes).contentEquals(label.getText())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(labelRes));
    }

    private static View barButton(Activity activity, int labelRes) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches content descriptions that contain the label, ignoring case;
        // found.get(0) throws when nothing matches, and the first match wins.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(labelRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
