/*
 * Converts date, time and date-time field values between the stored text set by the field's input
 * type and the text shown to users, and picks the picker mode and clock style to use. Display text
 * is formatted and parsed with the field's format specifier when it has one, otherwise with the
 * input type's default display format. The picker mode, itself derived from the format specifier,
 * steers display-to-storage parsing: day-month and month-year formats are padded with a fixed year
 * or day first. Default values such as "now + 3" or "4y" are resolved to a date and then run
 * through both conversions.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.text.DateFormatter;
import com.beardedhen.common.text.StringUtils;
import com.beardedhen.formhatcher.ui.dialog.DateTimePickerDialog.DateTimePickerMode;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <p/>
 * A field which is combined with a date and time storage field to allow users to choose dates and times to
 * store.
 */
@Root(name = "DateTimeField")
public class DateTimeField extends Label implements Serializable
{
    /**
     * Optional XML attribute; stays null when the form definition omits it.
     */
    @Attribute(required = false)
    private String hint;

    private static final long serialVersionUID = 1L;

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeStorageFormat = new SimpleDateFormat("HH:mm:ss.SSSZ");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateStorageFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateTimeStorageFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    /** Pattern to match day and month to support popup day month picker */
    public static Pattern DAY_MONTH_PATTERN;
    /** Pattern to match month and year to support popup month year picker */
    public static Pattern MONTH_YEAR_PATTERN;
    /** Base year used when converting day and month only dates */
    public static final int DAY_MONTH_ONLY_BASE_YEAR = 2000;

    private static final String DEFAULT_DATE_INDICATOR = "y";
    private static final String DEFAULT_TIME_INDICATOR = ":";
    private static final String DEFAULT_TIME_NOW = "now";
    /**
     * Matches format specifiers holding only day and month, in either order, split by spaces,
     * slashes or hyphens, such as "dd/MM" or "MMM-dd".
     */
    private static final String DAY_MONTH_FORMAT = "([d]+[ /\\-]+M{2,3})|(M{2,3}[ /\\-]+[d]+)";
    /**
     * Matches format specifiers holding only month and year, in either order, such as "MM/yyyy" or
     * "yy-MMM".
     */
    private static final String MONTH_YEAR_FORMAT = "(M{2,3}[/\\- ][y]{2,4})|([y]{2,4}[/\\- ]M{2,3})";
    /**
     * The SimpleDateFormat AM/PM marker letter.
     */
    private static final String TIME_FORMAT_AM_PM_FIELD_CHARACTER = "a";

    static
    {
        try
        {
            // Match a two-digit day and month as in "25/12", and a two-digit month with a two- to
            // four-digit year as in "03/2024".
            DAY_MONTH_PATTERN = Pattern.compile("([\\d]{2})/([\\d]{2})");
            MONTH_YEAR_PATTERN = Pattern.compile("([\\d]{2})/([\\d]{2,4})");
            // Matches "now" with an optional " + N" day count captured as group 2; for "now + 3"
            // group 2 is "3".
            NOW_DATE_PATTERN = Pattern.compile(DEFAULT_TIME_NOW + "([\\s][+][\\s]([\\d]+))?");
        }
        catch (Exception e)
        {
            Log.e("FormsOnMobile", "Error initialising date time patterns", e);
        }

    }

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat getFormatter(final Context context)
    {
        // A new formatter is built from the format specifier on each call; without one, the input
        // type's default display format is returned.
        return hasFormatSpecifier()
            ? new SimpleDateFormat(getFormatSpecifier(context))
            : this.getFieldInputType().getDefaultDisplayFormat();
    }

    private boolean isFormatMatched(final Context context, final String matchPattern)
    {
        // False without a format specifier, so a field with no specifier never gets a day-month or
        // month-year picker.
        return hasFormatSpecifier() ? StringUtils.isMatch(getFormatSpecifier(context), matchPattern) : false;
    }

    /**
     * Assigned in the static block above; having no initializer, this declaration leaves that
     * value in place.
     */
    private static Pattern NOW_DATE_PATTERN;

    public Calendar getDateValue(final Context context, final String displayedValue) throws ParseException
    {
        // Parses the shown text with the same formatter that formatDate and
        // convertFromDbToDisplayValue use to produce it.
        return DateFormatter.parseCalendar(displayedValue, getFormatter(context));
    }

    public String formatDate(final Context context, final Date date) throws ParseException
    {
        return DateFormatter.formatDate(date, getFormatter(context));
    }

    @Override
    public String convertFromDbToDisplayValue(final Context context, final String dbValue) throws ParseException
    {
        String displayValue = dbValue;

        // Null or empty stored values are returned unchanged, so a blank field stays blank.
        if (!TextUtils.isEmpty(dbValue))
        {
            // Stored text is parsed with the input type's storage format and re-rendered in the
            // display format.
            final Date date = getFieldInputType().getStorageFormat().parse(dbValue);
            displayValue = getFormatter(context).format(date);
        }

        return displayValue;
    }

    @SuppressLint("SimpleDateFormat")
    public String convertFromDisplayToDBValue(final Context context, String displayValue) throws ParseException
    {
        String dbValue = displayValue;

        if (!TextUtils.isEmpty(displayValue))
        {
            SimpleDateFormat sdf;

            // Partial-date formats lack a year or a day, so the missing part is appended to both
            // pattern and text before parsing; e.g. specifier "dd/MM" and text "25/12" become
            // "dd/MM/yyyy" and "25/12/2000", stored as 25 December 2000. The base year 2000 is a
            // leap year, so "29/02" keeps its day.
            if (getDateTimePickerType(context) == DateTimePickerMode.DATE_DAY_MONTH_ONLY)
            {
                sdf = new SimpleDateFormat(getFormatSpecifier(context) + "/yyyy");
                displayValue = displayValue + "/" + String.valueOf(DAY_MONTH_ONLY_BASE_YEAR);
            }
            else if (getDateTimePickerType(context) == DateTimePickerMode.DATE_MONTH_YEAR_ONLY)
            {
                // Month-year text is anchored to the first of the month: "MM/yyyy" and "03/2024"
                // become "dd/MM/yyyy" and "01/03/2024".
                sdf = new SimpleDateFormat("dd/" + getFormatSpecifier(context));
                displayValue = "01/" + displayValue;
            }
            else
            {
                sdf = getFormatter(context);
            }

            final Date date = sdf.parse(displayValue);
            // The parsed date is written back in the input type's storage format.
            dbValue = getFieldInputType().getStorageFormat().format(date);
        }

        return dbValue;
    }

    /**
     * Converts a default value into a valid field value. Formats available:
     * 
     * <protect>
     * - now, optionally followed by " + " and the number of days to add (e.g. now + 3)
     * - a number of years to add followed by y (e.g. 4y)
     * - a time containing ':' in the default time display format
     * </protect>
     * 
     * Any other value gives an empty string.
     */
    @Override
    public String getDefaultValue(final Context context)
    {
        String dbValue = super.getDefaultValue(context);

        Date newDate = null;

        if (!TextUtils.isEmpty(dbValue))
        {
            // Checked in order: a "now" expression, then a year offset marked by "y", then a time
            // containing ':'; find() matches "now" anywhere in the value.
            final Matcher timeNowMatcher = NOW_DATE_PATTERN.matcher(dbValue);

            if (timeNowMatcher.find())
            {
                final Date now = new Date();

                // Group 2 is null when no " + N" suffix is present, so plain "now" takes the else
                // branch.
                if (timeNowMatcher.groupCount() == 2 && timeNowMatcher.group(2) != null)
                {
                    final int daysToAdd = Integer.parseInt(timeNowMatcher.group(2));
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(now);
                    // Adding to DAY_OF_MONTH rolls over months and years, e.g. 30 January plus 3
                    // gives 2 February.
                    calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);

                    newDate = calendar.getTime();
                }
                else
                {
                    newDate = new Date();
                }
            }
            else if (dbValue.contains(DEFAULT_DATE_INDICATOR))
            {
                final String[] parts = dbValue.split(DEFAULT_DATE_INDICATOR);

                // "4y" splits into ["4"] and adds four years to today; a value with text after the
                // "y", such as "4y2", splits into two parts, leaves newDate null and yields an
                // empty string.
                if (parts.length == 1)
                {
                    final int yearsToAdd = Integer.valueOf(parts[0]);
                    final Calendar calendar = Calendar.getInstance();

                    calendar.setTime(new Date());
                    calendar.set(Calendar.YEAR, yearsToAdd + calendar.get(Calendar.YEAR));

                    newDate = calendar.getTime();
                }
            }
            else if (dbValue.contains(DEFAULT_TIME_INDICATOR))
            {
                try
                {
                    // A time that fails to parse is logged and leaves newDate null, so the default
                    // becomes empty.
                    newDate = defaultTimeDisplayFormat.parse(dbValue);
                }
                catch (ParseException e)
                {
                    Log.e("FormsOnMobile", "Unable to parse default time", e);
                }
            }
        }

        try
        {
            // The date is formatted for storage, converted to display text, then back to storage,
            // so parts the display format omits are dropped; with display format "dd/MM/yyyy" the
            // time of day of "now" is cleared. If either conversion throws, the value read from
            // the superclass is returned as it was.
            dbValue = newDate != null
                ? convertFromDisplayToDBValue(
                    context, convertFromDbToDisplayValue(context,
                        getFieldInputType().getStorageFormat().format(newDate)))
                : "";
        }
        catch (ParseException e)
        {
            Log.e("FormsOnMobile", "Error converting default value.", e);
        }

        return dbValue;
    }

    /**
     * <p/>
     * Returns the properties of the DateTimeField picker which are needed such as whether there is day and month or
     * month and year information.
     * 
     * @return the picker mode for this field.
     */
    public DateTimePickerMode getDateTimePickerType(final Context context)
    {
        // Any input type other than TIME, DATE and DATE_TIME keeps the DATE mode.
        DateTimePickerMode pickerMode = DateTimePickerMode.DATE;

        switch (getFieldInputType())
        {
            case TIME:
                pickerMode = DateTimePickerMode.TIME;
                break;

            case DATE:
                // Day-month is tested before month-year, and a date format matching neither keeps
                // the full DATE mode; a specifier such as "dd MMM" gives DATE_DAY_MONTH_ONLY and
                // "MMM yyyy" gives DATE_MONTH_YEAR_ONLY.
                if (isFormatMatched(context, DAY_MONTH_FORMAT))
                {
                    pickerMode = DateTimePickerMode.DATE_DAY_MONTH_ONLY;
                }
                else if (isFormatMatched(context, MONTH_YEAR_FORMAT))
                {
                    pickerMode = DateTimePickerMode.DATE_MONTH_YEAR_ONLY;
                }
                break;

            case DATE_TIME:
                pickerMode = DateTimePickerMode.DATE_AND_TIME;
                break;
        }

        return pickerMode;
    }

    public boolean isTimeIn24HourFormat(final Context context)
    {
        boolean timeIn24Format = true;

        // Modes without time report false; with time, 24-hour is assumed unless the format
        // specifier contains the AM/PM marker, so "hh:mm a" gives false while "HH:mm" or no
        // specifier gives true.
        if (getDateTimePickerType(context).hasTime())
        {
            if (hasFormatSpecifier())
            {
                if (getFormatSpecifier(context).contains(TIME_FORMAT_AM_PM_FIELD_CHARACTER))
                {
                    timeIn24Format = false;
                }
            }
        }
        else
        {
            timeIn24Format = false;
        }

        return timeIn24Format;
    }

    /**
     * Get the hint text to show when the field value has not yet been set.
     * 
     * @return the hint text to show when the field value has not yet been set.
     */
    @Override
    public String getHint(final Context context)
    {
        return hint;
    }

}
