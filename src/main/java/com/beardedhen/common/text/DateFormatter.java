package com.beardedhen.common.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats and parses dates with a caller's SimpleDateFormat.
 */
public class DateFormatter {

    /**
     * SimpleDateFormat keeps internal state, so a format shared between threads must be guarded by
     * the caller.
     */
    public static String format(Date date, SimpleDateFormat format) throws ParseException {
        return format.format(date);
    }

    public static String formatDate(Date date, SimpleDateFormat format) throws ParseException {
        return format(date, format);
    }

    public static Calendar parseCalendar(String text, SimpleDateFormat format) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // parse reads from the start of text and may ignore trailing characters. The calendar uses
        // the default time zone.
        calendar.setTime(format.parse(text));
        return calendar;
    }

    /**
     * @return true when both dates fall on the same calendar day in the default time zone
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // The year is compared too, since 31 Dec of one year and 31 Dec of the next share a
        // DAY_OF_YEAR.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
