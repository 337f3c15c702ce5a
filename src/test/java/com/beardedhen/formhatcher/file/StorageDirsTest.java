/*
 * Checks, under Robolectric, that clearing temporary reports deletes the files in the temp reports
 * folder while a file in a named subfolder of the external reports folder survives.
 */
package com.beardedhen.formhatcher.file;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageDirsTest {

    @Test
    public void clearTempReportsEmptiesOnlyTheTempReportsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // createNewFile needs an existing parent folder, so both setup files rely on getDirectory
        // returning a folder that already exists.
        File report = new File(StorageDirs.getDirectory(context, StorageDirs.Directory.TEMP_REPORTS, null), "old.pdf");
        File kept = new File(StorageDirs.getDirectory(context, StorageDirs.Directory.EXTERNAL_REPORTS, "support"), "support-info.txt");
        assertTrue(report.createNewFile());
        assertTrue(kept.createNewFile());

        StorageDirs.clearTempReports(context);

        // listFiles returns null for a missing folder, so this also requires the temp folder
        // itself to remain after clearing.
        assertEquals(0, report.getParentFile().listFiles().length);
        assertTrue(kept.exists());
    }
}
