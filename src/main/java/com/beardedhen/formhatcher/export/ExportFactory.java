/*
 * Picks and builds the export task for a definition's export type, wiring each type to its
 * instance builder: CSV gets the CSV-specific task subclass, while PDF and JSON use the base task
 * with a PDF or XML builder.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.csv.CsvExportTask;
import com.beardedhen.formhatcher.export.csv.CsvInstanceBuilder;
import com.beardedhen.formhatcher.export.json.XmlFormRenderer;
import com.beardedhen.formhatcher.export.json.XmlInstanceBuilder;
import com.beardedhen.formhatcher.pdf.PdfInstanceBuilder;
import com.beardedhen.formhatcher.pdf.PdfReportGenerator;
import com.beardedhen.formhatcher.form.ExportDefinition;

import java.util.List;

public class ExportFactory
{
    public static ExportTask create(Context context, boolean singleFile, ExportDefinition definition, String formName, List<FormInstance> instances)
    {
        ExportTask task;
        switch (definition.getExportType())
        {
            case CSV_EXPORT:
                // A fresh builder per task means its attachment list and file-numbering counters
                // start empty for each export.
                task = new CsvExportTask(context, singleFile, definition, formName, instances, new CsvInstanceBuilder());
                break;
            case PDF_EXPORT:
                task = new ExportTask(context, singleFile, definition, formName, instances, new PdfInstanceBuilder(context, new PdfReportGenerator(context)));
                break;
            case JSON_EXPORT:
                task = new ExportTask(context, singleFile, definition, formName, instances, new XmlInstanceBuilder(context, new XmlFormRenderer(context, false)));
                break;
            // Any type not matched above is logged and yields null, so callers must handle a null
            // task.
            default:
                Log.e("SurveyApp", "Unknown export type: " + definition.getExportType().toString());
                task = null;
                break;
        }
        return task;
    }
}
