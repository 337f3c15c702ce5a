/*
 * Holds the top-level settings of a form definition read from XML by the Simple framework: title,
 * label, colour, version, listing, option lists, exports and an ID pattern. Optional Boolean
 * attributes are read through accessors that supply a default when the attribute is absent. Export
 * lookups filter the declared exports by whether a single or a group selection is being exported,
 * and getExportList also honours an app resource switch. getParsedFormId expands the tokens in the
 * ID pattern with device, user, counter and time values. The source file path is set after
 * parsing, and the deprecation check depends on it.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.form.listing.ListingDefinition;
import com.formsonmobile.lite.custom.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class is where all the generic details must be held for a form. Sort of thing like form
 * name, label, colour, version, etc.
 */

//By default, the framework rejects any XML-based input (see * UnknownElementException) where there
//is some XML element data that does not have a mapping to any serialisable field. Setting 'strict'
//to false means that these errors are ignored.
@Root(strict = false)
public class FormSummaryDefinition implements Serializable, Comparable<FormSummaryDefinition>
{
    private static final long serialVersionUID = 1L;

    /**
     * Public token name; unlike the other tokens, getParsedFormId does not expand it.
     */
    public static final String GENERATED_FORM_ID_TOKEN = "##GeneratedFormId";

    /**
     * Replaced by the part of the current username before the first '@'. A pattern that contains
     * it also makes isCreationAllowedWithoutBeingSignedIn return false.
     */
    private static final String TOKEN_USERNAME = "##EmailAddress";

    private static final String TOKEN_ANDROID_DEVICE_ID = "##AndroidDeviceId";

    private static final String TOKEN_DEVICE_INCREMENT = "##DeviceIncrement";

    private static final String TOKEN_FORM_INCREMENT = "##FormIncrement";

    private static final String TOKEN_TIMESTAMP_YYMMDD_HHMMSS = "##Timestamp_yymmdd_hhmmss";

    private static final String TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM = "##Timestamp_yymmdd_hhmmss_mmm";

    /** File extension marking a deprecated form definition. */
    private static String DEPRECATED_EXTENSION = ".deprecated";

    /**
     * Both formats use Locale.ENGLISH, so their output does not depend on the device locale; this
     * one gives six date digits, an underscore and six time digits.
     */
    private static final SimpleDateFormat FORMAT_TIMESTAMP_YYMMDD_HHMMSS = new SimpleDateFormat(
            "yyMMdd_HHmmss", Locale.ENGLISH);

    /**
     * Same layout as above, with an underscore and three millisecond digits appended.
     */
    private static final SimpleDateFormat FORMAT_TIMESTAMP_YYMMDD_HHMMSS_MMM = new SimpleDateFormat(
            "yyMMdd_HHmmss_SSS", Locale.ENGLISH);

    @Attribute(required = true)
    private String formTitle;

    @Attribute(required = true)
    private String formLabel;

    /**
     * Raw colour text; getFormColourRGB converts it through DefinitionUtils.
     */
    @Attribute
    private String formColour;

    @Attribute(required = false)
    private String formAbbreviation;

    @Attribute(required = true)
    private int versionCode;

    @Attribute(required = true)
    private String versionName;

    /**
     * Optional flags are boxed so an absent attribute stays null, and the accessors below turn
     * null into a default.
     */
    @Attribute(required = false)
    private Boolean hasTabs;

    @Attribute(required = false)
    private Boolean allowJobCreation;

    @Attribute(required = false)
    private Boolean readOnly;

    @Element(name = "ListingDefinition", required = true)
    private ListingDefinition listingDefinition;

    @Attribute(required = false)
    private Boolean cloneable;

    @Attribute(required = false)
    private String idPattern;

    /**
     * A primitive with an initialiser, so it keeps true when the attribute is absent.
     */
    @Attribute(required = false)
    private boolean requiresSubscription = true;

    /** The list of all the optional field lists (which are commonly used within the form). */
    @ElementList(inline = true, required = false)
    private List<OptionList> optionLists;

    /** The list of all the defined exports */
    @ElementList(name = "Exports", required = false)
    private List<ExportDefinition> exportList;

    /** Path of the file the definition was read from. */
    private String definitionFilePath;

    public String getFormTitle()
    {
        return this.formTitle;
    }

    public String getFormLabel()
    {
        return this.formLabel;
    }

    public Integer getFormColourRGB()
    {
        return DefinitionUtils.getFormColour(this.formColour);
    }

    public String getDefinitionFilePath()
    {
        return definitionFilePath;
    }

    /**
     * The path is not mapped to XML, so it stays null until set here, and isDeprecated needs it
     * set.
     */
    public void setDefinitionFilePath(String path)
    {
        this.definitionFilePath = path;
    }

    @Override
    public int compareTo(FormSummaryDefinition other)
    {
        // Orders forms by title with String.compareTo, so the order is case-sensitive; for
        // example, 'Zebra' sorts before 'apple'.
        return formTitle.compareTo(other.formTitle);
    }

    public ListingDefinition getListingDefinition()
    {
        return this.listingDefinition;
    }

    public List<OptionList> getOptionLists()
    {
        return this.optionLists;
    }

    public Boolean hasTabs()
    {
        // An absent attribute means the form has no tabs.
        return hasTabs != null && hasTabs;
    }

    public Boolean isJobCreationAllowed()
    {
        // An absent attribute means job creation is allowed, which is the opposite default to the
        // other flags.
        return allowJobCreation == null || allowJobCreation;
    }

    public Boolean isReadOnly()
    {
        return readOnly != null && readOnly;
    }

    public boolean supportsGroupExport(Context context)
    {
        // Relies on getExportList returning null, not an empty list, when nothing matches.
        return getExportList(true, context) != null;
    }

    public List<ExportDefinition> getExportList(boolean allowGroupExport, Context context)
    {
        List<ExportDefinition> exportsAvailable = null;

        // Exports are offered only when the form declares some and the allow_exports boolean
        // resource is true.
        if (this.exportList != null
                && context.getResources().getBoolean(R.bool.allow_exports) == true)
        {
            // Keep only the exports available for the requested kind of selection.
            exportsAvailable = new ArrayList<ExportDefinition>();
            for (ExportDefinition exportDef : this.exportList)
            {
                if (allowGroupExport)
                {
                    if (exportDef.isGroupSelectionAvailable())
                    {
                        exportsAvailable.add(exportDef);
                    }
                }
                else
                {
                    if (exportDef.isSingleSelectionAvailable())
                    {
                        exportsAvailable.add(exportDef);
                    }
                }
            }
            // An empty result becomes null, so callers test only one case; for example, two
            // group-only exports give null for a single selection.
            if (exportsAvailable.size() == 0)
            {
                exportsAvailable = null;
            }
        }

        return exportsAvailable;
    }

    /**
     * Returns the first export, in declaration order, whose type matches and that allows the
     * requested kind of selection, or null. Unlike getExportList, it does not check the
     * allow_exports resource.
     */
    public ExportDefinition getExportItem(boolean allowGroupExport, ExportType exportType)
    {
        if (this.exportList != null)
        {
            for (ExportDefinition exportDef : this.exportList)
            {
                if (exportType == exportDef.getExportType())
                {
                    if (allowGroupExport)
                    {
                        if (exportDef.isGroupSelectionAvailable())
                        {
                            return exportDef;
                        }
                    }
                    else
                    {
                        if (exportDef.isSingleSelectionAvailable())
                        {
                            return exportDef;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * True when any declared export allows group selection; the allow_exports resource is not
     * consulted.
     */
    public boolean hasGroupExport()
    {
        if (this.exportList != null)
        {
            for (ExportDefinition exportDef : this.exportList)
            {
                if (exportDef.isGroupSelectionAvailable())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getFormAbbreviation()
    {
        // Null becomes an empty string and surrounding whitespace is stripped, so ' AB ' gives
        // 'AB'.
        return this.formAbbreviation == null ? "" : this.formAbbreviation.trim();
    }

    public int getVersionCode()
    {
        return this.versionCode;
    }

    public String getVersionName()
    {
        return this.versionName;
    }

    public boolean isDeprecated()
    {
        // A definition counts as deprecated when its file path ends with '.deprecated'.
        return definitionFilePath.endsWith(DEPRECATED_EXTENSION);
    }

    public Boolean isCloneable()
    {
        return cloneable != null && cloneable;
    }

    /**
     * Returns null when no ID pattern is set; otherwise each known token in the pattern is
     * replaced by its value. For example, 'JOB-##DeviceIncrement' with a device increment of 7
     * gives 'JOB-7'.
     */
    public String getParsedFormId(Context context)
    {
        String formId = null;
        if (!TextUtils.isEmpty(idPattern))
        {
            // String.replace does nothing when the token is absent, but the device ID is still
            // fetched on every call that has a pattern.
            formId = idPattern.replace(TOKEN_ANDROID_DEVICE_ID,
                    DeviceInfo.getAndroidDeviceId(context));

            if (formId.contains(TOKEN_USERNAME))
            {
                // Only the text before the first '@' is used, so a username of the form
                // name@domain yields name.
                String emailAddress = AppPreferences.getCurrentUsername(context).split("@")[0];
                formId = formId.replace(TOKEN_USERNAME, emailAddress);
            }

            // The counter and timestamp checks test the original pattern, while the username check
            // above tests the partly expanded ID.
            if (idPattern.contains(TOKEN_DEVICE_INCREMENT))
            {
                int deviceIncrement = AppPreferences.nextDeviceIncrement(context);
                formId = formId.replace(TOKEN_DEVICE_INCREMENT, String.valueOf(deviceIncrement));
            }

            if (idPattern.contains(TOKEN_FORM_INCREMENT))
            {
                FormInstanceDao formInstanceDao = new FormInstanceDao(context);
                try
                {
                    int formIncrement = formInstanceDao.getNextId(getFormLabel());
                    formId = formId.replace(TOKEN_FORM_INCREMENT, String.valueOf(formIncrement));
                }
                catch (SQLException sqle)
                {
                    // On a database error the failure is logged and the form-increment token stays
                    // in the returned ID.
                    Log.e("BeardedHen", "Error getting next Id.", sqle);
                }
            }

            // The millisecond token is tested first because the second-only token is a prefix of
            // it; testing the shorter one first would leave '_mmm' behind. Because of the else-if,
            // only one timestamp form is expanded per call.
            if (idPattern.contains(TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM))
            {
                String timeIncrement = FORMAT_TIMESTAMP_YYMMDD_HHMMSS_MMM.format(new Date());
                formId = formId.replace(TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM, timeIncrement);
            }
            else if (idPattern.contains(TOKEN_TIMESTAMP_YYMMDD_HHMMSS))
            {
                // The second-resolution stamp takes its time from AppPreferences rather than the
                // current clock, unlike the millisecond branch.
                Date timePatchId = AppPreferences.generateIdTime(context);
                String timeIncrement = FORMAT_TIMESTAMP_YYMMDD_HHMMSS.format(timePatchId);
                formId = formId.replace(TOKEN_TIMESTAMP_YYMMDD_HHMMSS, timeIncrement);
            }
        }
        return formId;
    }

    public boolean isCreationAllowedWithoutBeingSignedIn()
    {
        // A pattern that needs the username cannot be filled without a signed-in user; with no
        // pattern, creation is always allowed.
        return idPattern == null || !idPattern.contains(TOKEN_USERNAME);
    }

    public boolean isSubscriptionRequired()
    {
        return this.requiresSubscription;
    }
}
