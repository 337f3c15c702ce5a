package com.beardedhen.formhatcher;

import com.formsonmobile.lite.custom.R;

/**
 * Styleable arrays of the app's own widgets, taken from the generated R (res/values/attrs.xml).
 */
public final class FormhatcherStyleables {

    private FormhatcherStyleables() {
    }

    /**
     * These only point at the generated arrays. Renaming or removing an attribute in attrs.xml
     * must be followed here and in the index notes.
     */
    public static final class Styleable {

        private Styleable() {
        }

        /** [0] buttonText, [1] leftIcon, [2] middleIcon, [3] rightIcon */
        public static final int[] ButtonWithIcons = R.styleable.ButtonWithIcons;

        /** [0] logoTextSize, [1] showFomLogo */
        public static final int[] HeaderLogo = R.styleable.HeaderLogo;

        /** [0] buttonLabel, [1] buttonSymbolColor, [2] showReportLevels */
        public static final int[] HomeTabButton = R.styleable.HomeTabButton;
    }
}
