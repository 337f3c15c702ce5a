/*
 * Drives the home screen under Robolectric through the unlock dialog and the purchase screen,
 * checking what a custom forms purchase unlocks. Purchases live in TestPurchases, cleared with the
 * database before each test. buyCustomForms records a purchase only when paid, before the purchase
 * screen runs, and feeds that screen's result back to home. Without a recorded purchase the state
 * stays NOT_PURCHASED and tapping the first form starts nothing; with one, CSV export and
 * watermark removal unlock and the tap opens EditTabbedActivity.
 */
package com.beardedhen.formhatcher.lite;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.f;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.beardedhen.formhatcher.ui.EditTabbedActivity;
import com.billing.inapp.util.PurchaseActivity;
import com.billing.inapp.util.TestPurchases;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Product id as the dialog rows label it and as TestPurchases records it: the package name
     * followed by the product string.
     */
    private final String customForms = context.getPackageName() + context.getString(R.string.in_app_product_custom_forms);

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
        TestPurchases.clear();
    }

    @Test
    public void unlockDialogListsTheProductsAndAPurchaseEndsUnpaidWithFeaturesLocked() throws Exception {
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));

        ViewGroup rows = openUnlockDialog(home);
        // The dialog lists three products; the helper picks the custom forms row among them.
        assertEquals(3, rows.getChildCount());
        buyCustomForms(home, rows, false);

        assertEquals(PurchaseState.NOT_PURCHASED, AppPreferences.getPurchaseState(context, customForms));
        assertTrue(InAppBilling.isCsvExportLocked(context) && InAppBilling.isWatermarkRemovalLocked(context));
        tapSiteInspection(home);
        // Null means the tap on the locked form launched no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void recordedCustomFormsPurchaseUnlocksNewForms() throws Exception {
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(AppDriver.launch()));

        buyCustomForms(home, openUnlockDialog(home), true);

        assertFalse(InAppBilling.isCsvExportLocked(context) || InAppBilling.isWatermarkRemovalLocked(context));
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        TextView icon = (TextView) grid.getChildAt(0).findViewById(R.id.definition_plus_icon);
        // The first grid item shows the plus icon once new forms are allowed.
        assertEquals(f.a("fa-plus-circle"), icon.getText().toString());
        tapSiteInspection(home);
        assertEquals(EditTabbedActivity.class.getName(), AppDriver.awaitNextActivity(home).getComponent().getClassName());
    }

    /** Taps the title bar's unlock button and returns the dialog's product rows. */
    private static ViewGroup openUnlockDialog(Activity home) {
        ArrayList<View> found = new ArrayList<View>();
        home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.settings_bar_in_app_purchase),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // get(0) throws if no view has that description, and the button must be enabled to accept
        // the click.
        assertTrue(found.get(0).isEnabled());
        found.get(0).performClick();
        AppDriver.idle();
        // Found through the support fragment manager by its tag, after idling so the dialog has
        // been shown.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE");
        return (ViewGroup) dialog.getDialog().findViewById(R.id.unlock_list_container);
    }

    /** Ticks the custom forms row and commits; the store screen comes back, after a payment when paid. */
    private void buyCustomForms(Activity home, ViewGroup rows, boolean paid) {
        // Clearing first ensures the activity read below is the one started by the commit.
        shadowOf(home).clearNextStartedActivities();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (customForms.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.option_label)).getText())) {
                rows.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
        ((View) rows.getParent()).findViewById(R.id.commit_button).performClick();
        AppDriver.idle();

        IntentForResult store = shadowOf(home).getNextStartedActivityForResult();
        // The store screen is started for result with request code 2.
        assertEquals(2, store.requestCode);
        if (paid) {
            // Recorded before the purchase screen is built, so that screen finds the payment.
            TestPurchases.record(customForms);
        }
        Activity screen = Robolectric.buildActivity(PurchaseActivity.class, store.intent).setup().get();
        // Hands the screen's result code and intent back to home as its activity result.
        shadowOf(home).receiveResult(store.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(home).clearNextStartedActivities();
        AppDriver.idle();
    }

    private static void tapSiteInspection(Activity home) {
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppDriver.idle();
    }
}
