/*
 * Writes one CSV row per form instance, using the column list that CsvExportTask sets before the
 * first build call. Each cell takes the component's displayable value. Inline list columns join
 * every item with '|'. Photo, sketch and signature fields are copied to the temporary reports
 * directory, and the copied file name is written in the cell. The copies' URIs collect in one list
 * across all build calls and are returned by getFileAttachments. Values are quoted and escaped
 * before writing, and every row ends with CRLF.
 */
package com.beardedhen.formhatcher.export.csv;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.beardedhen.common.text.StringUtils;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.InstanceBuilder;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CsvInstanceBuilder implements InstanceBuilder
{
    /**
     * Separator and line break for Comma-Separated Values.
     */
    public static final char SEPARATOR = ',';
    public static final String LINE_BREAK = "\r\n";

    private static final char LIST_SEPARATOR = '|';
    private static final String QUOTE = "\"";
    private static final String ESCAPED_QUOTE = "\"\"";

    private static final String PHOTO_PREFIX = "Photo";
    private static final String SKETCH_PREFIX = "Sketch";
    private static final String SIGNATURE_PREFIX = "Signature";

    /**
     * A value containing any of these is wrapped in quotes.
     */
    private static final char[] SPECIAL_CHARS = new char[]{ SEPARATOR, '"', '\n' };

    private List<CsvExportTask.SortableColumn> columns;

    private List<Uri> fileAttachments = new ArrayList<Uri>();

    /**
     * The counters live for the whole builder, not per row, so numbering continues across
     * instances: two instances with one photo each get Photo1 and Photo2.
     */
    private int photoCount = 0;
    private int sketchCount = 0;
    private int signatureCount = 0;

    @Override
    public void build(Context context, FormInstance formInstance, OutputStream outputStream) throws IOException
    {
        // note: the row is ended with a line break
        boolean useInlineString = AppPreferences.isInlineCsvExport(context);
        for (int i = 0; i < columns.size(); i++)
        {
            CsvExportTask.SortableColumn sortableColumn = columns.get(i);
            FormComponent component = sortableColumn.getComponent();

            String value = null;
            // In inline mode, only the index-0 column of a list produces a cell, holding all its
            // items joined with '|'; higher indices are skipped with no separator, matching the
            // header.
            if (useInlineString && sortableColumn.getIndex() != null)
            {
                // only for the first item in the sub-array!
                if (sortableColumn.getIndex() != 0)
                {
                    continue;
                }

                long size = formInstance.getDataListSize(component.getDataArrayId());

                StringBuilder valueBuilder = new StringBuilder();
                for (int j = 0; j < size; j++)
                {
                    // Every bracketed number in the name is replaced by the current item index,
                    // e.g. x[0] becomes x[2] for j = 2.
                    String fullDataField = sortableColumn.getDataFieldName().replaceAll("[\\[][0-9]+[\\]]", "[" + String.valueOf(j) + "]");

                    String displayedValue = component.getDisplayableFieldValue(context, formInstance, fullDataField);
                    valueBuilder.append(displayedValue);

                    if (j < size - 1)
                    {
                        valueBuilder.append(LIST_SEPARATOR);
                    }
                }
                value = valueBuilder.toString();
            }
            else
            {
                String fieldName = sortableColumn.getDataFieldName();
                if (component instanceof PhotoGallery)
                {
                    // One prefix per gallery column, e.g. Photo3, whose images are then numbered
                    // Photo3(1), Photo3(2) and so on.
                    String photoFilePrefix = PHOTO_PREFIX + (++photoCount);
                    String baseField;
                    String nameOnFileSystem;
                    int fileIndex = 0;
                    value = "";
                    do
                    {
                        baseField = fieldName + "(" + String.valueOf(fileIndex) + ")";
                        // Probes gallery entries at (0), (1) and onward until the first empty
                        // value, so a gap ends the list.
                        String photoName = component.getDisplayableFieldValue(context, formInstance, baseField);
                        if (TextUtils.isEmpty(photoName))
                        {
                            break;
                        }
                        String photoFile = photoFilePrefix + "(" + String.valueOf(fileIndex + 1) + ")";
                        nameOnFileSystem = saveAttachment(context, formInstance, photoName, photoFile);
                        // Entries whose file can't be found are left out of the cell but still
                        // advance the numbering.
                        if (!TextUtils.isEmpty(nameOnFileSystem))
                        {
                            value += nameOnFileSystem + "\n";
                        }
                        fileIndex++;
                    }
                    while (true);

                    // Trimming drops the trailing newline after the last name; a value with
                    // several lines is then quoted by escapeValue.
                    value = value.trim();
                }
                else
                {
                    value = component.getDisplayableFieldValue(context, formInstance, fieldName);
                    if (!TextUtils.isEmpty(value))
                    {
                        String filePrefix = null;

                        if (component instanceof SignaturePanel)
                        {
                            filePrefix = SIGNATURE_PREFIX + (++signatureCount);
                        }
                        else if (component instanceof SketchPad)
                        {
                            filePrefix = SKETCH_PREFIX + (++sketchCount);
                        }
                        else if (component instanceof PhotoCapture)
                        {
                            filePrefix = PHOTO_PREFIX + (++photoCount);
                        }

                        // Only these three component types are treated as file references; any
                        // other value is written as displayed.
                        if (!TextUtils.isEmpty(filePrefix))
                        {
                            // The stored value is replaced by the copied file's name, or by null
                            // when the file isn't found, which leaves the cell empty.
                            value = saveAttachment(context, formInstance, value, filePrefix);
                        }
                    }
                }
            }

            // Empty values write nothing, leaving an empty cell between separators.
            if (!TextUtils.isEmpty(value))
            {
                String escapedValue = escapeValue(value);
                outputStream.write(escapedValue.getBytes());
            }

            if (i + 1 < columns.size())
            {
                outputStream.write(Integer.valueOf(SEPARATOR));
            }
        }
        // Written even when there are no columns, so each build call produces exactly one line
        // break.
        outputStream.write(LINE_BREAK.getBytes());
    }

    /**
     * Copies the instance's file through FormFiles with the given prefix, records the copy's URI
     * and returns the copy's name; returns null when the file is missing.
     */
    private String saveAttachment(Context context, FormInstance formInstance, String value, String filePrefix) throws IOException
    {
        File attachedFile = FormFiles.getFormFile(context, formInstance, value);
        String fileName = null;

        if (attachedFile != null && attachedFile.exists())
        {
            File copiedFile = FormFiles.copyToTempReports(context, attachedFile, filePrefix);
            fileAttachments.add(Uri.fromFile(copiedFile));
            fileName = copiedFile.getName();
        }
        return fileName;
    }

    /**
     * Must be set before build, which reads the list without a null check.
     */
    public void setColumns(List<CsvExportTask.SortableColumn> columns)
    {
        this.columns = columns;
    }

    private String escapeValue(String value)
    {
        // Quotes are doubled first, e.g. a"b becomes a""b; because the result still contains a
        // quote, it is then wrapped as "a""b".
        if (value.contains(QUOTE))
        {
            value = value.replaceAll(QUOTE, ESCAPED_QUOTE);
        }

        if (StringUtils.containsAnyChar(value, SPECIAL_CHARS))
        {
            value = QUOTE + value + QUOTE;
        }
        return value;
    }

    @Override
    public List<Uri> getFileAttachments()
    {
        // Returns the builder's own list, which holds the attachments from every build call so
        // far.
        return fileAttachments;
    }
}
