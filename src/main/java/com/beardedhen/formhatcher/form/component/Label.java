/*
 * Holds a form field's label text and display settings, and converts stored field values into
 * display text and back. Label text is expanded with company details from app preferences, and
 * row-field values are substituted into it when a component is copied for a table row. Conversion
 * picks its path from the field input type and the format specifier, each taken from the style
 * when not set on the label. Dates are reparsed from fixed storage layouts, and numbers go through
 * DecimalFormat or through a digit template with an alternate separator. The nested FieldInputType
 * enum maps input-type tokens to Android input flags and date layouts.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormRowField;
import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;

/**
 * A label component displays a field label. The label text may contain company setup fields (##company...) which are
 * substituted when the label is fetched.
 */
public abstract class Label extends FormComponent implements Serializable
{
    /**
     * When a format specifier contains this, DecimalFormat scales by 100, so
     * getFormattedFieldValue divides the stored value by 100 first and getDbFieldValue multiplies
     * the parsed value back.
     */
    private static final String DECIMAL_FORMAT_PERCENTAGE_MARKER = "%";

    /**
     * Serial class ID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Matches "##company" followed by one of the listed detail names; getCompanyField looks each
     * match up in preferences with the leading "##" removed. "##companyCurrency" is not in this
     * list and is expanded only by getFormatSpecifier.
     */
    private static Pattern PATTERN_COMPANY_SETUP_FIELD;
    /**
     * Finds a single character other than '#', '0', ',' or '.' sitting between two digit
     * placeholders, as the ':' in "00:00"; group 1 is that alternate separator.
     */
    private static Pattern PATTERN_FORMAT_SPECIFIER_SEPARATOR;

    /**
     * If compiling either pattern throws, the error is logged and the pattern field stays null.
     */
    static
    {
        try
        {
            PATTERN_COMPANY_SETUP_FIELD = Pattern.compile("##(company(Name|Address|TelNo|Mobile|Email|Website|VATNumber|TaxName|PaymentDetails))");
            PATTERN_FORMAT_SPECIFIER_SEPARATOR = Pattern.compile("[#0]([^#0,.])[#0]");
        }
        catch (Exception ex)
        {
            Log.e("FormsOnMobile", "Error initialising standard field validator patterns", ex);
        }
    }

    /**
     * Text to display for the label.
     */
    @Attribute(required = false)
    protected String label;

    /**
     * Input type as specified in the form definition.
     */
    private String inputType;

    /**
     * Input type determined from the specified inputType.
     */
    private FieldInputType fieldInputType;

    /**
     * Format pattern for numbers or dates; when null it is taken from the style on first use by
     * initialiseFormatSpecifierValue and then kept. It may contain "##companyCurrency", which is
     * expanded on each read.
     */
    @Attribute(required = false)
    private String formatSpecifier;

    /**
     * Whether the label should be capitalised.
     */
    @Attribute(required = false)
    protected Boolean capitaliseLabel = false;

    /**
     * Whether the component is read-only.
     */
    @Attribute(required = false)
    protected Boolean readOnly;

    /**
     * Number of lines used to render the label; null means a single line.
     */
    @Attribute(required = false)
    protected Integer numberOfLines;

    //true is set if this label is rendered as one of the summary cells for a table
    private boolean tableSummaryCell = false;

    /**
     * Fallback display layouts held by the date enum constants; these instances are static and
     * shared by every label.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat defaultDateDisplayFormat = new SimpleDateFormat("dd-MM-yyyy");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat defaultDateTimeDisplayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    @SuppressLint("SimpleDateFormat")
    protected static SimpleDateFormat defaultTimeDisplayFormat = new SimpleDateFormat("HH:mm");

    /**
     * Storage layouts used to parse values read from the database; the date-time and time layouts
     * end with milliseconds and a numeric time-zone offset.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateStorageFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateTimeStorageFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeStorageFormat = new SimpleDateFormat("HH:mm:ss.SSSZ");

    protected static HashMap<String, Integer> dataTypeLookup;

    /**
     * Returns a marked error string instead of the label when no form definition is set. Otherwise
     * company fields are expanded and the result overwrites the stored label, so later calls start
     * from the already expanded, trimmed text.
     */
    public String getLabel(Context context)
    {
        /*
         * Company setup fields in the label are substituted each time the label is fetched.
         */
        if (getFormDefinition() == null)
        {
            Log.e("FormsOnMobile", "Label with no form definition set: " + label);
            return "## ERROR ##" + label;
        }

        if (!TextUtils.isEmpty(label))
        {
            label = getCompanyField(context, label);
        }

        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    @Attribute(required = false)
    public String getInputType()
    {
        return inputType;
    }

    @Attribute(required = false)
    public void setInputType(String inputType)
    {
        this.inputType = inputType;
        // FieldInputType.find returns TEXT_CAP_SENTENCES for a null or unknown token, so once this
        // setter has run, getFieldInputType no longer consults the style.
        this.fieldInputType = FieldInputType.find(inputType);
    }

    /**
     * Uses the type set from the inputType attribute; only when none was set does it fall back to
     * the style's type, caching it. Returns null if neither exists.
     */
    public FieldInputType getFieldInputType()
    {
        if (this.fieldInputType == null && getStyle() != null)
        {
            this.fieldInputType = getStyle().getFieldInputType();
        }
        return this.fieldInputType;
    }

    /**
     * Loads the specifier from the style first, so a label with no specifier of its own still
     * reports the style's.
     */
    public boolean hasFormatSpecifier()
    {
        initialiseFormatSpecifierValue();
        return this.formatSpecifier != null;
    }

    /**
     * Gets the hint text for the field: the value "0" in display format if the field has a format specifier, otherwise null.
     */
    public String getHint(Context context)
    {
        // Formatting "0" shows the expected layout; for example NUMBER with "#,##0.00" gives
        // "0.00". A date-typed field cannot parse "0" with its storage layout, so the
        // ParseException leads to a null hint.
        if (hasFormatSpecifier())
        {
            try
            {
                return convertFromDbToDisplayValue(context, "0");
            }
            catch (ParseException e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isReadOnly()
    {
        // A null readOnly attribute counts as editable.
        return readOnly != null && readOnly;
    }

    /**
     * Converts a raw value to a display version, based on the field's inputType and format specifier.
     *
     * @param context          Context used to resolve the format specifier
     * @param dbFormattedValue Value to be converted to display format
     * @return The formatted value
     */
    @SuppressLint("SimpleDateFormat")
    public String convertFromDbToDisplayValue(Context context, String dbFormattedValue) throws ParseException
    {
        // The specifier passed on has "##companyCurrency" already replaced. ParseException from
        // date values propagates to the caller.
        return convertFromDbToDisplayValueHelper(getFieldInputType(), getFormatSpecifier(context), dbFormattedValue);
    }

    @Override
    public String getDisplayableFieldValue(Context context, FormInstance activeForm, String fieldName)
    {
        String fieldText = activeForm.getFieldValue(fieldName);
        // If the stored value cannot be parsed, the error is logged and the raw stored value is
        // returned unchanged.
        try
        {
            fieldText = convertFromDbToDisplayValue(context, fieldText);
        }
        catch (ParseException e)
        {
            Log.e("FormsOnMobile", "Unable to from label value from DB to display: " + fieldText, e);
        }

        return fieldText;
    }

    /**
     * Same conversion for a value already in hand; on a parse error the input is returned as
     * given.
     */
    public String getDisplayableFieldValue(Context context, String fieldValue)
    {
        try
        {
            fieldValue = convertFromDbToDisplayValue(context, fieldValue);
        }
        catch (ParseException e)
        {
            Log.e("FormsOnMobile", "Unable to from label value from DB to display: " + fieldValue, e);
        }

        return fieldValue;
    }

    public boolean isSingleLine()
    {
        return this.numberOfLines == null;
    }

    /**
     * A null numberOfLines means a single line, so this reports 1 in that case while isSingleLine
     * and isSingleHeight return true.
     */
    public Integer getNumberOfLines()
    {
        return this.numberOfLines == null ? 1 : this.numberOfLines;
    }

    @Override
    public boolean isSingleHeight()
    {
        return this.numberOfLines == null;
    }

    /**
     * Copies only from another Label; any other source leaves this component untouched, including
     * the superclass state.
     */
    @Override
    protected void copyComponent(RowComponent sourceComponent, FormRowFieldRow fieldListRow)
    {
        Label source = (sourceComponent instanceof Label) ? (Label) sourceComponent : null;
        if (source == null)
        {
            return;
        }
        super.copyComponent(sourceComponent, fieldListRow);
        // Without a row there are no values to fill in, so the label is cleared instead of copied.
        if (fieldListRow == null)
        {
            this.label = null;
        }
        else if (TextUtils.isEmpty(source.label) || !source.label.contains("#"))
        {
            // Labels with no '#' need no substitution and are copied as they are.
            this.label = source.label;
        }
        else
        {
            /*
             * Perform substitution of field data values into label text.
             */
            this.label = source.label;
            // Example: label "Qty #qty" with a field named qty whose value is "3" becomes "Qty 3";
            // every occurrence of the placeholder is replaced.
            for (FormRowField f : fieldListRow.getFields())
            {
                // Every field whose "#name" occurs in the label is substituted. Placeholders with
                // no matching field are left as they are.
                String fieldLabel = "#" + f.getName();
                if (this.label.contains(fieldLabel))
                {
                    this.label = this.label.replace(fieldLabel, f.getValue());
                }
            }
        }
        // Settings are copied directly, including the resolved fieldInputType, so the copy does
        // not run FieldInputType.find again.
        this.inputType = source.inputType;
        this.fieldInputType = source.fieldInputType;
        this.formatSpecifier = source.formatSpecifier;
        this.readOnly = source.readOnly;
        this.capitaliseLabel = source.capitaliseLabel;
        this.numberOfLines = source.numberOfLines;
    }

    public Boolean getCapitaliseLabel()
    {
        // A null attribute is reported as false.
        return this.capitaliseLabel == null ? false : this.capitaliseLabel;
    }

    /**
     * Converts only when the type, value and specifier are all present; otherwise the value is
     * returned as given. Date types are parsed with the type's storage layout and reformatted with
     * the specifier as a SimpleDateFormat pattern, letting ParseException escape. NUMBER and
     * NUMBER_DECIMAL go through getFormattedFieldValue; every other type, NUMBER_SIGNED included,
     * returns the value unchanged.
     */
    public static String convertFromDbToDisplayValueHelper(FieldInputType fieldInputType, String formatSpecifier, String dbFormattedValue) throws ParseException
    {
        if (fieldInputType != null && !TextUtils.isEmpty(dbFormattedValue) && !TextUtils.isEmpty(formatSpecifier))
        {
            switch (fieldInputType)
            {
                case DATE:
                case TIME:
                case DATE_TIME:
                {
                    Date date = fieldInputType.getStorageFormat().parse(dbFormattedValue);
                    SimpleDateFormat dateFormat = TextUtils.isEmpty(formatSpecifier) ? fieldInputType.getDefaultDisplayFormat() : new SimpleDateFormat(formatSpecifier);
                    dbFormattedValue = dateFormat.format(date);
                    break;
                }
                case NUMBER_DECIMAL:
                case NUMBER:
                {
                    dbFormattedValue = getFormattedFieldValue(formatSpecifier, dbFormattedValue);
                    break;
                }
            }
        }
        return dbFormattedValue;
    }

    /**
     * Two paths: when the specifier has an alternate separator it is treated as a template whose
     * positions are filled with the raw characters from the right; otherwise it is a DecimalFormat
     * pattern.
     */
    protected static String getFormattedFieldValue(String formatSpecifier, String rawValue)
    {
        //First see if there's a alternate separator specified...
        Character alternateSeparator = getAlternateSeparator(formatSpecifier);
        if (alternateSeparator != null)
        {
            //Need to parse value into formatSpecifier using the alternate separator...
            boolean isNegative = rawValue.startsWith("-");
            // The sign is removed so only digits fill the template, and is put back at the front
            // at the end.
            if (isNegative)
            {
                rawValue = rawValue.substring(1);
            }

            //Get the position of the separator
            int decimalPos = formatSpecifier.indexOf(alternateSeparator);
            //Get the start position of the format
            int formatStartPos = formatSpecifier.indexOf("0");

            String formatted = formatSpecifier;
            StringBuffer format = new StringBuffer(formatted);

            //populate digits from right to the left
            int unscaledValueCount = rawValue.length() - 1;
            // Worked example: specifier "00:00", raw "930". Positions 4, 3 and 1 take '0', '3' and
            // '9', position 2 is the separator, and position 0 keeps its '0', giving "09:30".
            // Every position except the separator is overwritten, whatever character it holds.
            for (int digit = formatSpecifier.length() - 1; digit >= 0; digit--)
            {
                //Skip any non-digit placeholders...
                if (formatted.charAt(digit) == alternateSeparator)
                {
                    continue;
                }

                // Template positions left over once the digits run out keep their placeholder
                // characters.
                if (unscaledValueCount < 0)
                {
                    break;
                }

                //Assign next digit to format
                format.setCharAt(digit, rawValue.charAt(unscaledValueCount--));
            }

            // Digits that did not fit are prepended whole: raw "12345" with "00:00" gives
            // "123:45".
            if (unscaledValueCount >= 0)
            {
                format.insert(0, rawValue.substring(0, unscaledValueCount + 1));
            }

            if (isNegative)
            {
                format.insert(0, "-");
            }

            rawValue = format.toString();
        }
        else
        {
            try
            {
                // The value is parsed as a float and formatted with DecimalFormat; a non-numeric
                // raw value is logged and yields null.
                Float floatValue = Float.parseFloat(rawValue);
                DecimalFormat numberFormat = new DecimalFormat(formatSpecifier);
                // Example: raw "12.5" with "0.0%" becomes 0.125, which DecimalFormat shows as
                // "12.5%".
                if (formatSpecifier.contains(DECIMAL_FORMAT_PERCENTAGE_MARKER))
                {
                    floatValue /= 100;
                }
                rawValue = numberFormat.format(floatValue);
            }
            catch (NumberFormatException nfe)
            {
                Log.e("FormsOnMobile", "Failed to convert number to format", nfe);
                rawValue = null;
            }
        }

        return rawValue;
    }

    /**
     * Reverses getFormattedFieldValue, turning displayed text back into a stored value; returns
     * null when DecimalFormat cannot parse the text.
     */
    protected static String getDbFieldValue(String formatSpecifier, String displayedValue)
    {
        //First see if there's a alternate separator specified...
        Character alternateSeparator = getAlternateSeparator(formatSpecifier);
        // With a separator the digits are kept as typed: "09:30" with "00:00" becomes "0930" and
        // "-09:30" becomes "-930"; a leading zero with no minus sign is kept.
        if (alternateSeparator != null)
        {
            /*
             * Need to parse displayed value into formatted value.
             * Remove occurrences of the alternate separator from the displayed value.
             */
            String unseparatedValue = displayedValue.replaceAll(Pattern.quote(String.valueOf(alternateSeparator)), "");
            /*
             * Strip leading zeros after a minus sign (e.g. "-09.00" becomes "-9.00").
             */
            displayedValue = unseparatedValue.replaceAll("^-[0]+", "-");
        }
        else
        {
            try
            {
                DecimalFormat numberFormat = new DecimalFormat(formatSpecifier);
                // DecimalFormat.parse reads the leading number and returns a Long or a Double; for
                // a percent pattern it divides by 100, which the branch below undoes.
                Number numValue = numberFormat.parse(displayedValue);
                if (formatSpecifier.contains(DECIMAL_FORMAT_PERCENTAGE_MARKER))
                {
                    if (numValue instanceof Double)
                    {
                        numValue = (Double) numValue * 100.0;
                    }
                    else if (numValue instanceof Long)
                    {
                        numValue = (Long) numValue * 100L;
                    }
                }
                // String.valueOf keeps the Number's own form, so "1,234" with "#,##0" stores
                // "1234" while "50%" with "0%" stores "50.0".
                displayedValue = String.valueOf(numValue);
            }
            catch (NumberFormatException nfe)
            {
                Log.e("FormsOnMobile", "Failed to convert number to format", nfe);
                displayedValue = null;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                displayedValue = null;
            }
        }

        return displayedValue;
    }

    /**
     * Turns literal backslash-n and backslash-t sequences into newline and tab, then expands
     * company fields line by line, keeping lines that have no fields. For example "Tel:
     * ##companyTelNo" disappears when no phone number is set. The joined result is trimmed, which
     * also removes leading and trailing blank lines and spaces.
     */
    public static String getCompanyField(Context context, String rawLabel)
    {
        /*
         * First expand any '\n' symbols into actual lines.
         */
        rawLabel = rawLabel.replaceAll("\\\\n", "\n");
        /*
         * Expand any '\t' tabs into actual tabs.
         */
        rawLabel = rawLabel.replaceAll("\\\\t", "\t");
        /*
         * Split label in case it contains multiple lines.
         */
        String[] companyDetailsLines = rawLabel.split("\n");

        StringBuffer bodyText = new StringBuffer();
        for (String line : companyDetailsLines)
        {
            Matcher m = PATTERN_COMPANY_SETUP_FIELD.matcher(line);
            boolean foundValue = false;
            boolean foundField = false;
            while (m.find())
            {
                String field = m.group();
                // substring(2) drops the "##" prefix, so the preference key is the matched name
                // such as "companyName".
                String value = AppPreferences.getCompanyDetail(context, field.substring(2));
                if (!TextUtils.isEmpty(value))
                {
                    foundValue = true;
                }
                line = line.replace(field, value);
                foundField = true;
            }
            // Lines whose company fields are all empty are dropped
            if (!foundField || foundValue)
            {
                bodyText.append(line + "\n");
            }
        }
        return bodyText.toString().trim();
    }

    public boolean isTableSummaryCell()
    {
        return this.tableSummaryCell;
    }

    public void setTableSummaryCell(boolean tableSummaryCell)
    {
        this.tableSummaryCell = tableSummaryCell;
    }

    /**
     * Only the first match counts. "00:00" yields ':' and "0 000" yields a space, while "#,##0.00"
     * yields null because comma and period are excluded, sending it down the DecimalFormat path.
     */
    public static Character getAlternateSeparator(String formatSpecifier)
    {
        Matcher m = PATTERN_FORMAT_SPECIFIER_SEPARATOR.matcher(formatSpecifier);
        if (m.find())
        {
            String groupValue = m.group(1);
            if (groupValue != null && groupValue.length() > 0)
            {
                return Character.valueOf(groupValue.charAt(0));
            }
        }
        return null;
    }

    /**
     * Tokens match the input-type values used in form definitions; date types also carry the
     * storage layout used to parse stored values and a default display layout, while other types
     * carry nulls.
     */
    public enum FieldInputType
    {
        //As defined for Android's InputType
        TEXT("text", null, null, InputType.TYPE_CLASS_TEXT),
        TEXT_CAP_CHARACTERS("textCapCharacters", null, null, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
        TEXT_CAP_WORDS("textCapWords", null, null, InputType.TYPE_TEXT_FLAG_CAP_WORDS),
        TEXT_CAP_SENTENCES("textCapSentences", null, null, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
        TEXT_URI("textUri", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
        TEXT_EMAIL_ADDRESS("textEmailAddress", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        NUMBER("number", null, null, InputType.TYPE_CLASS_NUMBER),
        NUMBER_SIGNED("numberSigned", null, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED),
        NUMBER_DECIMAL("numberDecimal", null, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL),
        PHONE("phone", null, null, InputType.TYPE_CLASS_PHONE),
        DATE("date", dateStorageFormat, defaultDateDisplayFormat, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE),
        TIME("time", timeStorageFormat, defaultTimeDisplayFormat, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME),
        DATE_TIME("datetime", dateTimeStorageFormat, defaultDateTimeDisplayFormat, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL),
        NAME("name", null, null, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        private String token;
        private SimpleDateFormat storageFormat;
        private SimpleDateFormat defaultDisplayFormat;
        private int inputTypeFlags;

        private FieldInputType(String token, SimpleDateFormat storageFormat, SimpleDateFormat displayFormat, int inputTypeFlags)
        {
            this.token = token;
            this.storageFormat = storageFormat;
            this.defaultDisplayFormat = displayFormat;
            this.inputTypeFlags = inputTypeFlags;
        }

        public int getInputTypeFlags()
        {
            return this.inputTypeFlags;
        }

        /**
         * Linear search by exact, case-sensitive token; a null or unmatched token gives
         * TEXT_CAP_SENTENCES instead of null.
         */
        public static FieldInputType find(String token)
        {
            if (token != null)
            {
                for (FieldInputType type : values())
                {
                    if (type.token.equals(token))
                    {
                        return type;
                    }
                }
            }
            return TEXT_CAP_SENTENCES;
        }

        public SimpleDateFormat getStorageFormat()
        {
            return this.storageFormat;
        }

        public SimpleDateFormat getDefaultDisplayFormat()
        {
            return this.defaultDisplayFormat;
        }

        public boolean isNumericType()
        {
            return this == NUMBER || this == NUMBER_DECIMAL || this == NUMBER_SIGNED;
        }
    }

    /**
     * Fills the specifier from the style only while it is null; once set it is not refreshed from
     * the style.
     */
    private void initialiseFormatSpecifierValue()
    {
        if (this.formatSpecifier == null && getStyle() != null)
        {
            this.formatSpecifier = getStyle().getFormatSpecifier();
        }
    }

    /**
     * Expands "##companyCurrency" with the stored currency detail on every call; the stored
     * specifier keeps the placeholder, so a changed currency shows on the next read.
     */
    public String getFormatSpecifier(Context context)
    {
        initialiseFormatSpecifierValue();
        if (this.formatSpecifier != null && formatSpecifier.contains("##companyCurrency"))
        {
            String currencySymbol = AppPreferences.getCompanyDetail(context, "companyCurrency");
            return formatSpecifier.replace("##companyCurrency", currencySymbol);
        }
        else
        {
            return formatSpecifier;
        }
    }
}
