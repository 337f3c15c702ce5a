package com.beardedhen.common;

/**
 * Resources of the common widgets, taken from the app's generated R (res/values/strings.xml and
 * attrs.xml).
 */
public final class R {

    private R() {
    }

    public static final class StringResources {

        private StringResources() {
        }

        /** The app's R.string.number_edit_invalid_format */
        public static final int number_edit_invalid_format =
                com.formsonmobile.lite.custom.R.string.number_edit_invalid_format;
        /** The app's R.string.number_edit_invalid_format_non_mandatory */
        public static final int number_edit_invalid_format_non_mandatory =
                com.formsonmobile.lite.custom.R.string.number_edit_invalid_format_non_mandatory;
        /** The app's R.string.number_edit_invalid_format_multi */
        public static final int number_edit_invalid_format_multi =
                com.formsonmobile.lite.custom.R.string.number_edit_invalid_format_multi;
        /** The app's R.string.number_edit_field_required */
        public static final int number_edit_field_required =
                com.formsonmobile.lite.custom.R.string.number_edit_field_required;
    }

    public static final class Styleables {

        private Styleables() {
        }

        /** The app's R.styleable.NumberEditText: [0] mandatory, [1] format, [2] formatListId */
        public static final int[] NumberEditText = com.formsonmobile.lite.custom.R.styleable.NumberEditText;
    }
}
