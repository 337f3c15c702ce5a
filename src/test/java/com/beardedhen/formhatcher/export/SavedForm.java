/*
 * Test helper that builds a site_inspection FormInstance from fixed values, saves it through
 * FormManager, and writes a photo file for it. It can also run a single-form export and gather the
 * results as files. Both fill overloads resolve the field's component from the form's definition
 * by tab, list and field name before adding the value; the short overload defaults to the general
 * tab. export creates the task from the summary definition's export item for the type. It collects
 * the paths of the Uris passed to onSuccess and turns onError into a test failure.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.component.ComponentValueField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A site inspection saved with FormManager as the edit screen saves it, and its export run as the
 * edit screen's send runs it (EditBaseActivity.exportForm).
 */
public class SavedForm {

    /** A tiny red PNG (4 x 3), for the photo field's file. */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAYAAAC09K7GAAAAEklEQVR42mM4o6T0HxkzEBQAAHKpGLVUfAPwAAAAAElFTkSuQmCC", 0);

    /**
     * Saves a form with general values, two defects, the given number of item rows, a photo and
     * the given number of gallery photos.
     */
    public static FormInstance save(Context context, String siteName, int items, int galleryPhotos) throws Exception {
        // Needs the definitions loaded first, as the tests do before calling save.
        AppFormDefinition definition = InputHoundApplication.getFormManager().getAppDefinition("site_inspection");
        FormInstance form = new FormInstance(context, definition);
        fill(form, null, null, "site_name", siteName);
        fill(form, null, null, "visit_date", "2024-05-01");
        fill(form, null, null, "condition", "good");
        // List entries take a row index: the defects get rows 0 and 1, and each item row i gets a
        // name and a quantity of 2.
        fill(form, "details", "defects", "defect", "Cracked wall", 0L);
        fill(form, "details", "defects", "defect", "Loose rail", 1L);
        for (long i = 0; i < items; i++) {
            fill(form, "details", "items", "item_name", "Bolt " + i, i);
            fill(form, "details", "items", "qty", "2", i);
        }
        // items_total is a plain details field, so its row index is null. The value 12 is stored
        // as given and comes back the same in the CSV export.
        fill(form, "details", null, "items_total", "12", null);
        // The photo field stores only the file name. The file itself is written after createForm,
        // at the path FormFiles gives for this form.
        fill(form, "details", null, "site_photo", "photo.png", null);
        for (int i = 0; i < galleryPhotos; i++) {
            // Gallery photos pass i as the last index argument, where list rows pass it as the one
            // before, and all of them name the same file.
            form.addField(new ComponentValueField("more_photos", "photo.png"), definition.getFormComponentForField("details", null, "more_photos"), null, i);
        }
        new FormManager(context).createForm(form);
        File photo = FormFiles.getFormFile(context, form, "photo.png");
        // Makes the parent folders first, since they may not exist yet when the stream opens.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PNG);
        }
        return form;
    }

    /** Runs the definition's single-form export of the given type; returns the files it made. */
    public static List<File> export(Context context, FormInstance form, ExportType type) throws Exception {
        ExportDefinition exportDefinition = form.getDefinition().getFormSummaryDefinition().getExportItem(false, type);
        final List<File> files = new ArrayList<File>();
        ExportFactory.create(context, false, exportDefinition, "site_inspection", Collections.singletonList(form))
                .start(new ExportTask.ExportCallback() {
                    @Override
                    public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionManager.FormDefinitionException {
                        // Only PDF export gets a form definition from the callback; every other
                        // type gets null.
                        return type == ExportType.PDF_EXPORT
                                ? InputHoundApplication.getFormManager().getPdfDefinition("site_inspection") : null;
                    }

                    @Override
                    public void onSuccess(List<Uri> uris) {
                        for (Uri uri : uris) {
                            files.add(new File(uri.getPath()));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Turns any export error into a test failure instead of an empty file
                        // list.
                        throw new AssertionError(e);
                    }
                }, false);
        // Holds whatever onSuccess added by the time start returned.
        return files;
    }

    private static void fill(FormInstance form, String tab, String list, String field, String value) {
        // A null tab becomes general, and the value goes in with no row index.
        fill(form, tab == null ? "general" : tab, list, field, value, null);
    }

    private static void fill(FormInstance form, String tab, String list, String field, String value, Long index) {
        FormDefinition definition = form.getDefinition();
        form.addField(new ComponentValueField(field, value), definition.getFormComponentForField(tab, list, field), index, null);
    }
}
