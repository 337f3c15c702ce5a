/*
 * Holds business-wide settings read from XML: tab and button names, branding colour, server URL,
 * support contacts, image size, setup fields, help items, option lists and the PDF export name
 * pattern. Most getters return the attribute as read. A few derive values, store a default the
 * first time they are called, or cache a split result in a field. The support and menu flags
 * combine these, so the menu shows when there is no host URL or when a support email or phone
 * number is set.
 */
package com.beardedhen.formhatcher.form;

import android.text.TextUtils;

import com.beardedhen.formhatcher.db.OptionList;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class CustomerDefinition
    implements Serializable {


    // Special fields available to user defined fields to refer to business details
    public static final String COMPANY_CURRENCY_TAG = "companyCurrency";
    public static final String COMPANY_TAX_RATES = "companyTaxRates";
    public static final String COMPANY_TAX_NAME = "companyTaxName";
    public static final String COMPANY_SHOW_TAX_TAG = "companyShowTax";
    public static final String COMPANY_LOGO_TAG = "companyLogo";
    public static final String COMPANY_FIELD_MARKER = "##";
    public static final int DEFAULT_IMAGE_SIZE = 600;
    private static final long serialVersionUID = 1L;
    @Attribute(required = false)
    private String pdfExportFilenamePattern;

    @Attribute(required = false)
    private String customerColour;
    @Attribute(required = false)
    private String inboxTabName;
    @Attribute(required = false)
    private String draftTabName;
    @Attribute(required = false)
    private String outboxTabName;
    @Attribute(required = false)
    private String draftButtonName;
    @Attribute(required = false)
    private String outboxButtonName;
    @Attribute(required = false)
    private String flurryKey;
    /**
     * The only required attribute; parsing fails without it.
     */
    @Attribute(required = true)
    private int versionCode;
    @Attribute(required = false)
    private String hostUrl;
    @Attribute(required = false)
    private String supportEmailMessage;
    @Attribute(required = false)
    private String supportEmailAddresses;
    /**
     * Not annotated, so it is never read from XML; it caches the split of supportEmailAddresses on
     * first use.
     */
    private String[] supportEmailAddressArray;
    /**
     * Defaults to empty so getSupportPhoneMessage can call replaceAll when the attribute is
     * missing.
     */
    @Attribute(required = false)
    private String supportPhoneMessage = "";
    @Attribute(required = false)
    private String supportPhoneNumber;
    @Attribute(required = false)
    private Boolean testApp;
    @Attribute(required = false)
    private Integer imageSize;
    @Attribute(required = false)
    private Boolean showPdfPreview;
    @ElementList(entry = "Item", name = "Help", required = false)
    private List<String> helpItems;

    @Attribute(required = false)
    private String setupFields;

    @Attribute(required = false)
    private String setupFieldsGuidance;

    @Attribute(required = false)
    private String defaultAccessPIN;


    @ElementList(inline = true, required = false)
    private List<OptionList> optionLists;

    public String getHostUrl() {
        return hostUrl;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public List<OptionList> getOptionLists() {
        return optionLists;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getInboxTabName() {
        return inboxTabName;
    }

    public String getDraftTabName() {
        return draftTabName;
    }

    public String getOutboxTabName() {
        return outboxTabName;
    }

    public String getDraftButtonName() {
        return draftButtonName;
    }

    public String getOutboxButtonName() {
        return outboxButtonName;
    }

    public Integer getCustomerColour() {
        // Accepts a named colour from DefinitionUtils or any string Color.parseColor takes, and
        // returns null when no colour is set.
        return DefinitionUtils.getFormColour(customerColour);
    }

    public String getSupportEmailMessage() {
        // The regex matches a backslash followed by n, turning that two-character escape in the
        // XML into a real line break; there is no default, so this needs the attribute to be set,
        // which hasSupportEmailMessage tests.
        return supportEmailMessage.replaceAll("\\\\n", "\n");
    }

    public String[] getSupportEmailAddresses() {
        // Computed once; an empty or missing attribute yields an empty array so hasSupportEmail
        // can test its length, and "one;two" yields two entries with no trimming.
        if (supportEmailAddressArray == null) {
            if (TextUtils.isEmpty(supportEmailAddresses)) {
                supportEmailAddressArray = new String[0];
            } else {
                supportEmailAddressArray = supportEmailAddresses.split(";");
            }
        }
        return supportEmailAddressArray;
    }

    public String getSupportPhoneMessage() {
        return supportPhoneMessage.replaceAll("\\\\n", "\n");
    }

    public String getSupportPhoneNumber() {
        return supportPhoneNumber;
    }

    public boolean hasSupportOptions() {
        return hasSupportEmail() || hasSupportPhoneNumber();
    }

    public boolean hasSupportEmailMessage() {
        return !TextUtils.isEmpty(supportEmailMessage);
    }


    public boolean hasSupportEmail() {
        return getSupportEmailAddresses().length > 0;
    }

    public boolean hasSupportPhoneMessage() {
        return !TextUtils.isEmpty(supportPhoneMessage);
    }

    public boolean hasSupportPhoneNumber() {
        return !TextUtils.isEmpty(supportPhoneNumber);
    }

    public boolean hasServerConnection() {
        return !TextUtils.isEmpty(hostUrl);
    }

    public boolean showMenu() {
        // showSetupPage is true exactly when hasServerConnection is false, so an app without a
        // host URL always shows the menu.
        return showSetupPage() || hasSupportOptions();
    }


    private boolean showSetupPage() {
        return TextUtils.isEmpty(hostUrl);
    }


    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public boolean isTestApp() {
        return testApp != null && testApp;
    }

    public Integer getImageSize() {
        if (imageSize == null) {
            // The default is stored back in the field, so later calls return 600 without
            // rechecking.
            imageSize = DEFAULT_IMAGE_SIZE;
        }
        return imageSize;
    }

    public String getDefaultAccessPIN() {
        return defaultAccessPIN;
    }

    public ExportDefinition getPdfExportDefinition() {
        if (pdfExportFilenamePattern == null) {
            // The fallback pattern is stored in the field, but each call still builds a new
            // ExportDefinition, which the one-argument constructor sets to the PDF format with
            // single selection.
            pdfExportFilenamePattern = "(#formTitle) (#listingField1) (#now)";
        }

        return new ExportDefinition(pdfExportFilenamePattern);
    }

    public void setPdfExportFilenamePattern(String pdfExportFilenamePattern) {
        this.pdfExportFilenamePattern = pdfExportFilenamePattern;
    }

    public boolean getShowPdfPreview() {
        return (showPdfPreview != null && showPdfPreview);
    }

    public String[] getHelpItems() {
        // Returns null, not an empty array, when no Help element was read.
        return helpItems != null ? helpItems.toArray(new String[0]) : null;
    }

    public String[] getSetupFields() {
        // Pipe-separated list; the character class stops split from treating the pipe as regex
        // alternation, and null is returned when the attribute is missing.
        return setupFields != null ? setupFields.split("[|]") : null;
    }

    public String getSetupFieldsGuidance() {
        return setupFieldsGuidance;
    }
}
