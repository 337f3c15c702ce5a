/*
 * Checks that opening a definition file with the app imports it. The test writes a small
 * definition into the app's external files folder and builds the view intent a file manager would
 * send. It lets the package manager pick the activity from the manifest, then expects the form's
 * title on home and a dialog with the success message.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefinitionImportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
    }

    @Test
    public void definitionFileOpenedWithTheAppShowsOnTheComposeTabWithTheSuccessMessage() throws Exception {
        AppDriver.awaitNextActivity(AppDriver.launch());
        File file = new File(context.getExternalFilesDir(null), "roof_survey.xml");
        // One listing field and one text field, both bound to "roof", written as UTF-8 bytes.
        Files.write(file.toPath(), ("<FormDefinition formTitle='Roof Survey' formLabel='roof_survey' formColour='fomBlue'"
                + " versionCode='1' versionName='1.0'><ListingDefinition><ListingField dataFieldName='roof'/></ListingDefinition>"
                + "<AppDefinition><Row><TextField dataFieldName='roof' label='Roof'/></Row></AppDefinition></FormDefinition>").getBytes("UTF-8"));

        // As a file manager opens it: the manifest's filter picks the activity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/xml");
        // AppDriver.start loads the class the intent's component names, so the resolved activity
        // is set explicitly; an implicit intent has no component there.
        view.setClassName(context, context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity home = AppDriver.start(view);

        assertTrue(AppDriver.showsText(home.getWindow().getDecorView(), "Roof Survey"));
        assertTrue(AppDriver.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The form definition was imported."));
    }
}
