package com.beardedhen.formhatcher.form.attributes;

import android.util.Log;

import com.formsonmobile.lite.custom.R;

/**
 * Identifies the levels that a form data problem can be reported at.
 * 
 */
public enum ReportLevel {

	// NB Order of values used in compare call.
	CRITICAL(0, 1, R.drawable.radio_button_critcial_dot, R.color.reporting_level_critical),

    ERROR(1, 2, R.drawable.radio_button_error_dot, R.color.reporting_level_error),

    WARNING(2, 4, R.drawable.radio_button_warning_dot, R.color.reporting_level_warning),

    NO_PROBLEM(3, 0, R.drawable.radio_button_dot, R.color.black),

    INVALID_VALUE(4, 0, -1,  R.color.black);

	/**
	 * Maps value.
	 * 
	 * @param value
	 *            level id
	 * @return mapped enum, or INVALID_VALUE if no level has this id
	 */
	public static ReportLevel getValue(int value) {

		// Matches on id, not ordinal, though they currently agree.
		for (ReportLevel reportLevel : ReportLevel.values()) {

			if (reportLevel.id == value) {
				return reportLevel;
			}

		}

		// Unknown ids are logged and mapped to INVALID_VALUE rather than null, so callers never
		// get null here.
		Log.e("FormsOnMobile", "Invalid ReportingLevel - check value: " + Integer.toString(value));
        return INVALID_VALUE;

    }

	private int id;

    /**
     * Masks 1, 2 and 4 are separate bits for critical, error and warning; the other levels use 0
     * and match no bit.
     */
    private int levelMask;

    private int backgroundResId;

	private int indicatorColourId;

    private ReportLevel() {
	}

    private ReportLevel(int id, int levelMask, int backgroundResId, int indicatorResId) {
        this.id = id;
        this.levelMask = levelMask;
        this.backgroundResId = backgroundResId;
		this.indicatorColourId = indicatorResId;
    }

	public int getLevelMask() {
        return levelMask;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    /**
	 * Comparison based on relative severity.
	 * 
	 * @param level
	 *            to compare with
	 * @return -ve if other is less severe; 0 if same; +ve if more severe
	 */
	public int compare(ReportLevel level) {

		if (level.ordinal() < ordinal()) {
			return 1;
		} else if (level.ordinal() > ordinal()) {
			return -1;
		} else {
			return 0;
		}

	}

	public int getIndicatorColourId() {
		return indicatorColourId;
	}
}
