/*
 * Lists the supported export formats, each with its file extension and a string resource for its
 * display label.
 */
package com.beardedhen.formhatcher.export;

import com.formsonmobile.lite.custom.R;

public enum ExportType
{
    CSV_EXPORT("csv", R.string.export_option_csv),
    PDF_EXPORT("pdf", R.string.export_option_pdf),
    JSON_EXPORT("json", R.string.export_option_json);

    private String extension;
    private int labelRes;

    ExportType(String extension, int labelRes)
    {
        this.extension = extension;
        this.labelRes = labelRes;
    }

    public int getLabelRes()
    {
        return labelRes;
    }

    public String getExtension()
    {
        return extension;
    }

    /**
     * Matching is an exact, case-sensitive comparison, so an unknown or null extension returns
     * null; for example, CSV in capitals does not match csv.
     */
    public static ExportType fromExtension(String extension)
    {
        for (ExportType type : ExportType.values())
        {
            if (type.getExtension().equals(extension))
            {
                return type;
            }
        }
        return null;
    }
}
