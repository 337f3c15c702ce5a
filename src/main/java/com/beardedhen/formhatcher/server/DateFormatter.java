/*
 * Converts dates to and from one shared text pattern with a numeric zone offset, such as
 * 2020-01-31 14:05:09+0000.
 */
package com.beardedhen.formhatcher.server;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ssZ");
  
  /**
   * Both methods lock on the class because SimpleDateFormat keeps mutable state and this one
   * instance is shared.
   */
  public static synchronized String formatDate(Date date) {
    return DATE_FORMAT.format(date);
  }
  
  public static synchronized Date parseDate(String string) throws ParseException {
    return DATE_FORMAT.parse(string);
  }
}
