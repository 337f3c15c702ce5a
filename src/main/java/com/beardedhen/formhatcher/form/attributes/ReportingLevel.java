/*
 * Parses the first reporting clause of an attribute, such as "warning:2-3" or "critical:empty",
 * into a severity plus either an integer range or an empty-value flag. createReportingLevel does
 * the parsing; the constructor and getters only carry the result.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.util.Log;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportingLevel implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String EMPTY_REPORTING_VALUE = "empty";

	private ReportLevel level;

	private boolean emptyValueSet;

	private int minValue;

	private int maxValue;

	/**
	 * Compiled once at class load. It matches a level word, a colon, and then a range, a single
	 * number or "empty", with optional spaces around each.
	 */
	private static Pattern PATTERN_REPORT_VALUES;

	static {
		try {

			PATTERN_REPORT_VALUES = Pattern
					.compile("\\s*(critical|error|warning)\\s*:\\s*(\\d+-\\d+|\\d+|empty)");

		} catch (Exception e) {
			Log.e("FormsOnMobile", "Error initialising style patterns", e);
		}
	}

	public ReportingLevel(ReportLevel level, int minValue, int maxValue, boolean emptyValueSet) {
		this.level = level;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.emptyValueSet = emptyValueSet;
	}

    /**
     * Parses the first clause found in a reporting attribute - e.g.
     * "warning:2", "critical:empty"
     *
     * @param ruleText
     *            raw attribute text
     * @return the reporting level, or null if none could be parsed
     */
    public static ReportingLevel createReportingLevel(String ruleText) {

        ReportingLevel reportingLevel = null;

        Matcher matcher = PATTERN_REPORT_VALUES.matcher(ruleText);

        // find() takes the first match anywhere in the text, so leading text is skipped and later
        // clauses are ignored.
        if (matcher.find()) {

            // Should be 2 groups per clause e.g. "warning" and "2"
            if (matcher.groupCount() != 2) {
                Log.e("FormsOnMobile", "Unable to parse reportingLevel in : " + ruleText);
                return null;
            }

            ReportLevel level;

            if (matcher.group(1).equals("critical")) {
                level = ReportLevel.CRITICAL;
            } else if (matcher.group(1).equals("error")) {
                level = ReportLevel.ERROR;
            } else if (matcher.group(1).equals("warning")) {
                level = ReportLevel.WARNING;
            } else {
                level = ReportLevel.NO_PROBLEM;
            }

            if (level != ReportLevel.NO_PROBLEM) {

                String rangeString = matcher.group(2);

                // "empty" carries no numbers, so the range stays 0-0 and only the flag marks it.
                if (rangeString.equals(EMPTY_REPORTING_VALUE)) {

                    reportingLevel = new ReportingLevel(level, 0, 0, true);

                } else {

                    int minValue;
                    int maxValue;

                    // "2-3" gives min 2 and max 3, and "7" gives 7 and 7. A digit run too large
                    // for an int makes Integer.valueOf throw NumberFormatException.
                    if (rangeString.contains("-")) {
                        // Range, e.g. "2-3":
                        minValue = Integer
                                .valueOf(rangeString.substring(0, rangeString.indexOf("-")));
                        maxValue = Integer.valueOf(rangeString.substring(rangeString.indexOf("-") + 1));
                    } else {
                        // single value, e.g. "2":
                        minValue = Integer.valueOf(rangeString);
                        maxValue = minValue;
                    }

                    reportingLevel = new ReportingLevel(level, minValue, maxValue, false);
                }
            }

        }

        // Null when the text holds no recognised clause.
        return reportingLevel;
    }

	public ReportLevel getLevel() {
		return level;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public boolean isEmptyValueSet() {
		return emptyValueSet;
	}

}
