/*
 * Reads an app's body definition from XML: an optional QR code format, a tab-wizard flag and a map
 * of guidance notes keyed by a data field name or by "name|value". Guidance lookups try the exact
 * field and value pair first and then the field name alone. getGuidanceValidityErrors checks the
 * field-name part of each key against formFieldToComponentMap.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;

import com.formsonmobile.lite.custom.R;

import java.util.HashSet;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class AppBodyDefinition extends FormBodyDefinition {

    private static final long serialVersionUID = 1L;
    @Attribute(required=false)
    private String qrCodeFormat;

    @Attribute(required=false)
    private Boolean tabWizard;

    /**
     * Keys come from each Guidance entry's dataFieldName attribute; the map is null when
     * GuidanceList is absent, which hasGuidanceNotes reports.
     */
    @ElementMap(entry = "Guidance", key = "dataFieldName", attribute = true, required = false, name = "GuidanceList")
    private Map<String, String> guidanceMap;

    public HashSet<String> getGuidanceValidityErrors(Context context) {
        HashSet<String> results = new HashSet<String>();
        if (guidanceMap!=null) {

            for(String tag : guidanceMap.keySet()) {
                String fieldName = tag;
                // The part before the first pipe is the field name, so key "colour|red" is checked
                // as "colour"; "[|]" escapes the pipe, which split would otherwise read as regex
                // alternation.
                if(tag.contains("|")) {
                    fieldName = tag.split("[|]")[0];
                }
                if (!formFieldToComponentMap.containsKey(fieldName)) {
                    // One message per unknown key; the HashSet drops identical messages.
                    results.add(context.getResources().getString(R.string.guidance_error_unknown_field_data_name, getFormLabel(), tag));
                }
            }
        }
        return results;
    }


    public String getGuidanceNotes(String fieldName, String fieldValue) {
        String guidanceText = null;
        String dataFieldNameValue = fieldName;
        if (!TextUtils.isEmpty(fieldValue)) {
            dataFieldNameValue += "|" + fieldValue;
        }

        // First try everything
        if (guidanceMap != null && !TextUtils.isEmpty(fieldName)) {
            guidanceText = guidanceMap.get(dataFieldNameValue);

            // If value has then try on name on it's own
            if (guidanceText == null && !TextUtils.isEmpty(fieldValue)) {
                guidanceText = guidanceMap.get(fieldName);
            }

        }

        return guidanceText;
    }

    public String getGuidanceNotes(String fieldName) {
        return getGuidanceNotes(fieldName, null);
    }

    public boolean hasGuidanceNotes() {
        return this.guidanceMap != null;
    }

    public boolean hasTabWizard() {
        return tabWizard != null && tabWizard;
    }

    public String getQrCodeFormat() {
        return qrCodeFormat;
    }
}
