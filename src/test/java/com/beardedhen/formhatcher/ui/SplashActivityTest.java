/*
 * Exercises the launcher activity: start-up reaching home, the PIN keypad rejecting a wrong PIN
 * and accepting the stored one, a right PIN typed while start-up work is still queued, and the
 * reset sequence that stores a new PIN. Keys are found by their PinKey view tags, and each press
 * is followed by AppDriver.idle. Every PIN test stores 1234 through AppPreferences before the
 * splash starts.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Context;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.ui.SplashActivity.PinKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherReachesHomeWhoseNewFormTabListsTheShippedDefinition() throws Exception {
        Activity splash = AppDriver.launch();
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(splash));

        assertTrue(home instanceof HomeActivity);
        // Home must show the shipped definition's title as text.
        assertTrue(AppDriver.showsText(home.getWindow().getDecorView(), "Site Inspection"));
    }

    @Test
    public void wrongPinStaysOnThePinScreenAndTheRightOneOpensHome() throws Exception {
        AppPreferences.setCurrentAccessPin(context, "1234");
        Activity splash = AppDriver.launch();

        // The last digit is wrong, so no activity may be started.
        press(splash, PinKey.ONE_KEY, PinKey.TWO_KEY, PinKey.THREE_KEY, PinKey.FIVE_KEY);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The same keypad then takes the stored PIN, and the next activity must be home.
        press(splash, PinKey.ONE_KEY, PinKey.TWO_KEY, PinKey.THREE_KEY, PinKey.FOUR_KEY);
        assertEquals(HomeActivity.class.getName(), AppDriver.awaitNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void rightPinEnteredBeforeStartupEndsOpensHomeWhenItEnds() throws Exception {
        AppPreferences.setCurrentAccessPin(context, "1234");
        List<Runnable> startup = new ArrayList<Runnable>();
        AppDriver.resetDatabase();
        // Start-up AsyncTask work is queued instead of run, so it stays pending while the PIN is
        // typed.
        ShadowPausedAsyncTask.overrideExecutor(startup::add);
        Activity splash = AppDriver.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        press(splash, PinKey.ONE_KEY, PinKey.TWO_KEY, PinKey.THREE_KEY, PinKey.FOUR_KEY);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Running the first queued task ends start-up; only then is home started.
        startup.get(0).run();
        assertEquals(HomeActivity.class.getName(), AppDriver.awaitNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void pinResetStoresTheNewPin() throws Exception {
        AppPreferences.setCurrentAccessPin(context, "1234");
        Activity splash = AppDriver.launch();

        // Reset, the current PIN 1234, then 5678 entered twice; 5678 must be stored and home
        // opened.
        press(splash, PinKey.RESET_KEY, PinKey.ONE_KEY, PinKey.TWO_KEY, PinKey.THREE_KEY, PinKey.FOUR_KEY,
                PinKey.FIVE_KEY, PinKey.SIX_KEY, PinKey.SEVEN_KEY, PinKey.EIGHT_KEY,
                PinKey.FIVE_KEY, PinKey.SIX_KEY, PinKey.SEVEN_KEY, PinKey.EIGHT_KEY);

        assertEquals("5678", AppPreferences.getCurrentAccessPin(context));
        assertEquals(HomeActivity.class.getName(), AppDriver.awaitNextActivity(splash).getComponent().getClassName());
    }

    private static void press(Activity splash, PinKey... keys) {
        // Keys are looked up in the whole window by tag, so each PinKey must tag exactly the view
        // to press.
        for (PinKey key : keys) {
            splash.getWindow().getDecorView().findViewWithTag(key).performClick();
            AppDriver.idle();
        }
    }
}
