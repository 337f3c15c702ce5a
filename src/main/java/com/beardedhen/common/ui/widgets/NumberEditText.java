/*
 * Restricts an EditText to numeric input that is shaped by one or more patterns, in which '#'
 * marks a digit slot, and reports whether the text fits them. Patterns come from layout
 * attributes, applyFormat or setFormt. Each of these installs a fresh FormatWatcher, which caps
 * the length at the longest pattern and, after every edit, pours the typed digits into the first
 * pattern that can hold them. validate compares the text length with each pattern and sets a
 * localized error on the view when none matches or when a mandatory field is empty.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.beardedhen.common.R.StringResources;
import com.beardedhen.common.R.Styleables;

/**
 * A utility EditText wrapper class that implements <code>FieldValidator</code> and restricts
 * input to digits matching one or more number formats
 */
public class NumberEditText extends EditText implements FieldValidator {

    private boolean mandatory;
    /**
     * Candidate patterns, expected in ascending length; while null, validate accepts any non-empty
     * text.
     */
    private String[] formats;
    private String format;
    /**
     * Resource id of a string array of patterns; 0 means none.
     */
    private Integer formatResId;
    /**
     * The single watcher currently attached, kept so it can be detached before another is added.
     */
    private FormatWatcher formatWatcher;

    /**
     * Created in code, so only the numeric input type is set; no pattern applies until applyFormat
     * or setFormt is called.
     */
    public NumberEditText(Context context) {
        super(context);
        configureInputType();
    }

    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public NumberEditText(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readAttributes(attrs);
    }

    private void configureInputType() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void readAttributes(AttributeSet attrs) {
        configureInputType();
        Theme theme = getContext().getTheme();
        // Index 1 of the styleable holds a literal pattern and index 2 a string-array resource;
        // getResourceId returns 0 when that attribute is absent.
        TypedArray ta = theme.obtainStyledAttributes(attrs, Styleables.NumberEditText, 0, 0);

        this.format = ta.getString(1);
        this.formatResId = ta.getResourceId(2, 0);

        applyFormat(format, formatResId);
        if ((formats != null) && (formats.length > 0)) {
            setHint(formats[0].replaceAll("#", "n"));
        }
    }

    public String getFormat() {
        return format;
    }

    /**
     * The array resource takes precedence, and format is used only when the resource is 0 or gives
     * an empty array. If neither supplies patterns, any earlier patterns stay and are re-installed
     * with a new watcher.
     */
    public void applyFormat(String format, int formatResId) {
        this.format = format;

        if (formatResId != 0) {
            this.formats = getResources().getStringArray(formatResId);
        }

        if (((formats == null) || (formats.length == 0)) && (!TextUtils.isEmpty(format))) {
            this.formats = new String[]{(format)};
        }

        if (formats != null) {
            replaceFormatWatcher();
            setHint(formats[0].replaceAll("#", "n"));
        }
    }

    /**
     * Replaces all patterns with the given one but leaves the field returned by getFormat
     * unchanged.
     */
    public void setFormt(String format) {
        this.formats = new String[]{(format)};
        replaceFormatWatcher();
        setHint(formats[0].replaceAll("#", "n"));
    }

    /**
     * Swaps the watcher of the previous formats for one of the current formats.
     */
    private void replaceFormatWatcher() {
        // Detaching the old watcher first keeps two watchers from rewriting the same edit.
        if (formatWatcher != null) {
            removeTextChangedListener(formatWatcher);
        }
        formatWatcher = new FormatWatcher(this, formats);
        addTextChangedListener(formatWatcher);
    }

    public void setMandatory(boolean mandatory) {
        // Turning the flag off also clears any shown error, since an empty field is then
        // acceptable.
        if ((!mandatory) && this.mandatory) {
            setError(null);
        }

        this.mandatory = mandatory;
    }

    @Override
    public boolean validate() {
        // Only the length is checked, separators included; for example, patterns "###-###" and
        // "####-####" accept texts of 7 or 9 characters.
        boolean valid = false;
        if (!TextUtils.isEmpty(getText())) {
            if (formats == null) {
                return true;
            }
            int length = getText().length();

            for (int i = 0; i < formats.length; i++) {
                if (formats[i].length() == length) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                String error;

                if (formats.length == 1) {
                    // Only the '#' slots are counted for the message, so "###-###" gives 6.
                    int digits = formats[0].replaceAll("[^#]", "").length();

                    if (mandatory) {
                        error = getResources().getString(StringResources.number_edit_invalid_format, digits);
                    } else {
                        error = getResources().getString(StringResources.number_edit_invalid_format_non_mandatory, digits);
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < formats.length; i++) {
                        sb.append(formats[i]);

                        // Joins the patterns as "a, b or c": a comma while more than two remain, "
                        // or " before the last one, and nothing after it.
                        if ((formats.length - i) > 2) {
                            sb.append(", ");
                        } else if ((formats.length - i) == 2) {
                            sb.append(" or ");
                        }
                    }

                    String formatsStr = sb.toString().replaceAll("#", "n");
                    error = getResources().getString(StringResources.number_edit_invalid_format_multi, formatsStr);
                }

                setError(error);
            }
        } else {
            // Empty text fails only for a mandatory field.
            if (mandatory) {
                setError(getResources().getString(StringResources.number_edit_field_required));
            } else {
                valid = true;
            }
        }

        return valid;
    }

    @Override
    public boolean focusField() {
        return requestFocus();
    }

    private static class FormatWatcher implements TextWatcher {

        private EditText editText;
        private String[] formats;
        private int[] digitCount;
        private boolean deleting;

        public FormatWatcher(EditText editText, String[] formats) {
            this.editText = editText;
            this.formats = formats;
            // digitCount[i] is the pattern length minus its first non-digit character, so
            // "###-###" gives 6; this count, not the '#' count, chooses the pattern.
            this.digitCount = new int[formats.length];
            int max = 0;
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].length() > max) {
                    max = formats[i].length();
                }

                digitCount[i] = formats[i].replaceFirst("[^\\d]", "").length();

                // The check only logs when the counts fail to rise strictly; the list is still
                // used as given.
                if ((i != 0) && (digitCount[i] <= digitCount[i - 1])) {
                    Log.e("BeardedHen", "Incorrectly ordered format list - must be ascending in length");
                }
            }

            // Limits typing to the longest pattern's length and replaces any filters already on
            // the view.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value, formatted = value = editText.getText().toString();

            // Drops only the first non-digit; later ones stay in value and are skipped by the fill
            // loop.
            value = value.replaceFirst("[^\\d]", "");

            String format = null;

            // Picks the first pattern whose count can hold value; if none can, the text is left as
            // typed.
            for (int i = 0; i < digitCount.length; i++) {
                if (value.length() <= digitCount[i]) {
                    format = formats[i];
                    break;
                }
            }

            if (format != null) {
                int digits = format.replaceAll("[^#]", "").length();

                // On a deletion that leaves value exactly filling the pattern's slots, one more
                // character is dropped. For example, removing '-' from "123-456" leaves "123456",
                // which is trimmed to "12345" and shown as "123-45".
                if (deleting && (value.length() == digits)) {
                    value = value.substring(0, value.length() - 1);
                }

                // Fills the '#' slots left to right and stops once no slot remains.
                for (int i = 0; i < value.length() && format.contains("#"); i++) {
                    char c = value.charAt(i);

                    if ((c < '0') || (c > '9')) {
                        continue;
                    }

                    format = format.replaceFirst("#", String.valueOf(c));
                }
                // Cuts the pattern at the first unfilled slot, so "123" in "###-###" becomes
                // "123-" and "12" becomes "12".
                if (format.indexOf("#") != -1) {
                    format = format.replaceAll("#.*", "");
                }

                // when deleting, drop trailing separators so the cursor can move back over them
                if (deleting) {
                    format = format.replaceAll("[^\\d]*$", "");
                }

                // Rewrites only when the result differs. The watcher is detached during setText so
                // that this method is not re-entered, and the cursor is then placed at the end.
                if (!formatted.equals(format)) {
                    editText.removeTextChangedListener(this);
                    editText.setText(format);
                    editText.addTextChangedListener(this);

                    Selection.setSelection(editText.getEditableText(), format.length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records whether the coming edit removes more characters than it inserts, for
            // afterTextChanged to read.
            deleting = after < count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
