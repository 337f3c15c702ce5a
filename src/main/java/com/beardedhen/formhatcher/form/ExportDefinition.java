/*
 * Describes one export read from an Export element: file format, whether single or group selection
 * is offered, a report name pattern, default email addresses and a Dropbox prompt mode. Titles are
 * built by replacing placeholders such as (#now), (#formTitle) and (#listingFieldN) in the
 * pattern. Filenames are the title reduced to safe characters, with the format added as the
 * extension. Export type and Dropbox mode are parsed from their strings on first request and
 * cached in unannotated fields.
 */
package com.beardedhen.formhatcher.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.export.PromptMode;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.beardedhen.formhatcher.lite.InAppBilling;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="Export")
public class ExportDefinition
    implements Serializable {

    private static final long serialVersionUID = 1L;

    // Filename characters compatible with pretty much all filesystems out there
    private static String INVALID_FILENAME_CHARACTERS = "[^a-zA-Z0-9_\\-]";

    private static final String SELECTION_SINGLE = "single";
    private static final String SELECTION_GROUP = "group";
    private static final String SELECTION_BOTH = "singleOrGroup";

    @Attribute
    private String exportFormat;
    /**
     * Cache for getExportType; not an XML attribute.
     */
    private ExportType exportType=null;

    @Attribute
    private String selection;

    @Attribute
    private String reportPattern;

    @Attribute(required=false)
    private String defaultEmailAddresses;

    @Attribute(required=false)
    private String dropboxMode;
    private PromptMode dropboxModeType;

    public ExportDefinition() {
        // Used by serialisation framework
    }

    /**
     * Builds the business-wide PDF export: it sets the PDF extension and single selection and
     * leaves email addresses and Dropbox mode unset.
     */
    public ExportDefinition(String reportPattern) {
        this.exportFormat = ExportType.PDF_EXPORT.getExtension();
        this.selection = SELECTION_SINGLE;
        this.reportPattern = reportPattern;
    }


    @SuppressLint("SimpleDateFormat")
    public String getExportTitle(Context context, FormInstance formInstance) {
        // Hours, minutes and seconds are separated by spaces, which become underscores in the
        // filename instead of being stripped.
        String date = new SimpleDateFormat("dd MMM yyyy HH mm ss").format(new Date());
        String title = reportPattern.replace("(#now)", date);

        FormSummaryDefinition formSummaryDefinition = formInstance.getDefinition().getFormSummaryDefinition();
        title = title.replace("(#formAbbrev)" , formSummaryDefinition.getFormAbbreviation());
        title = title.replace("(#formLabel)" , formSummaryDefinition.getFormLabel());
        title = title.replace("(#formTitle)" , formSummaryDefinition.getFormTitle());

        int dataFieldReferenceCounter = 1;
        // Placeholders are numbered from 1 in listing order, so the second listing component fills
        // (#listingField2).
        for (ListingField listingField : formSummaryDefinition.getListingDefinition().getListingComponents()) {
            String fieldDataName = listingField.getDataFieldName();
            String fieldValue = formInstance.getFieldValue(fieldDataName);
            String fieldReference = "(#listingField"+dataFieldReferenceCounter+")";
            if (fieldValue != null) {
                title = title.replace(fieldReference , fieldValue);
            } else {
                Log.e("FormsOnMobile", "Field "+ fieldReference + "-" + fieldDataName +"not found for export title");
            }

            dataFieldReferenceCounter++;
        }

        //Special file name values from business
        if (formInstance != null) {
            // Placeholders still left after the built-in ones are handed to the form instance to
            // resolve last.
            title = formInstance.parseExportPattern(context, title);
        }
        return title;
    }


    @SuppressLint("SimpleDateFormat")
    public String getExportTitle(Context context, FormSummaryDefinition formSummaryDefinition) {
        String date = new SimpleDateFormat("dd MMM yyyy HH mm ss").format(new Date());

        String title = reportPattern.replace("(#now)", date);
        title = title.replace("(#formAbbrev)" , formSummaryDefinition.getFormAbbreviation());
        title = title.replace("(#formLabel)" , formSummaryDefinition.getFormLabel());
        title = title.replace("(#formTitle)" , formSummaryDefinition.getFormTitle());
        return title;
    }

    public String getExportFilename(Context context, FormSummaryDefinition formSummaryDefinition) {
        return convertToFilename(getExportTitle(context, formSummaryDefinition));
    }
    public String getExportFilename(Context context, FormInstance formInstance) {
        return convertToFilename(getExportTitle(context, formInstance));
    }

    private String convertToFilename(String exportTitle) {
        String filename = exportTitle;
        // Example: "Site Visit (#x)" becomes "Site_Visit_(#x)", then "Site_Visit_x" after
        // stripping, and finally gets "." and exportFormat appended; spaces must be replaced
        // first, or the strip would remove them.
        filename = filename.replaceAll(" ", "_");
        filename = filename.replaceAll(INVALID_FILENAME_CHARACTERS, "");
        filename = filename + "." + exportFormat;
        return filename;
    }


    public ExportType getExportType() {
        if (exportType == null) {
            // Parsed once; the extension string decides the type.
            exportType = ExportType.fromExtension(exportFormat);
        }
        return exportType;
    }


    public boolean isSingleSelectionAvailable() {
        // "singleOrGroup" enables both single and group selection; selection is a required
        // attribute, so it is not null after parsing.
        return (selection.equals(SELECTION_SINGLE) || selection.equals(SELECTION_BOTH));
    }

    public boolean isGroupSelectionAvailable() {
        return (selection.equals(SELECTION_GROUP) || selection.equals(SELECTION_BOTH));
    }

    public boolean isExportPaidFor(Context context) {
        // Only CSV can be locked; every other type counts as paid for.
        return (getExportType() != ExportType.CSV_EXPORT || !InAppBilling.isCsvExportLocked(context));
    }


    public String[] getDefaultEmailAddresses() {
        String[] addresses = null;
        if (defaultEmailAddresses != null) {
            // Null rather than an empty array when no addresses are configured.
            addresses = defaultEmailAddresses.split(";");
        }
        return addresses;
    }

    public PromptMode getDropboxMode() {
        if (dropboxModeType == null) {
            dropboxModeType = PromptMode.fromValue(dropboxMode);
            // A missing attribute always maps to NEVER, whatever fromValue returned for null.
            if (dropboxMode == null ) {
                dropboxModeType = PromptMode.NEVER;
            }
        }
        return dropboxModeType;
    }
}
