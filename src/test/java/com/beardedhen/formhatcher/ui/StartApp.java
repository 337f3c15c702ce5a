package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Intent;

import com.beardedhen.formhatcher.config.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in its host from the launcher activity to the
 * home screen, its quick-start help and its menu, then to the PIN keypad, and writes a PNG of each screen it shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The fixed qualifiers keep each PNG the same size on every run.
     */
    @Test
    public void start() throws Exception {
        Activity splash = AppDriver.launch();
        AppDriver.shot(splash, "01-splash");

        BaseActivity home = (BaseActivity) AppDriver.start(AppDriver.awaitNextActivity(splash));
        AppDriver.shot(home, "02-home");

        // On a first start home opens the quick-start help.
        Intent help = shadowOf(home).getNextStartedActivity();
        // The help is started only on a first start, so its shot is taken only when it was
        // started.
        if (help != null) {
            AppDriver.shot(AppDriver.start(help), "03-quick-start-help");
        }

        home.toggleMenu();
        AppDriver.idle();
        AppDriver.shot(home, "04-menu");

        // Started again with a PIN, as a customer definition's defaultAccessPIN sets one: the keypad.
        AppPreferences.setCurrentAccessPin(home, "1234");
        // Launching again with a PIN stored shows the keypad instead of home.
        AppDriver.shot(AppDriver.launch(), "05-pin-keypad");
    }
}
