package com.beardedhen.formhatcher.ui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in its host from the launcher activity to the
 * home screen and writes a PNG of each screen it shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = AppDriver.launch();
        AppDriver.shot(splash, "01-splash");

        Activity home = AppDriver.start(AppDriver.awaitNextActivity(splash));
        AppDriver.shot(home, "02-home");
    }
}
