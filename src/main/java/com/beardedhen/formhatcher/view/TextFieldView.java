/*
 * Renders one text value of a form, either entered by the user or computed by a formula over other
 * fields. bindValueFields chooses between the formula default and the stored value, then
 * configures input type, line count, length filter, hint, focus handling and an optional action
 * button. Focus changes swap the text between the raw stored value while focused and the formatted
 * display value otherwise, and record autocomplete entries. recalculateDefaultFormula, run from
 * onOptionChanged, gathers argument values from the views in formulaArgumentValues, evaluates the
 * formula and broadcasts any change. getDisplayedDbValue converts the shown text back to stored
 * form, and releaseResources unregisters the barcode receiver if a scan was started.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.beardedhen.common.barcode.BarcodeScanner;
import com.beardedhen.common.share.telephony.PhoneIntents;
import com.beardedhen.common.text.IntentUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class TextFieldView extends FormComponentView<TextField> implements View.OnKeyListener {
    private static final boolean ENABLED = true;
    /**
     * Raw value in stored form, as opposed to the formatted text shown while unfocused. It stays
     * null for formula fields until a recalculation or focus change sets it.
     */
    private String currentValue;
    private AutoCompleteTextView editText;
    private ArrayAdapter<String> autoCompleteAdapter;
    /**
     * Created and registered on the activity only when the barcode button is first tapped.
     */
    private BarcodeReceiver barcodeReceiver;

    /**
     * This constructor only logs an error; no component is bound.
     */
    public TextFieldView(Context context) {
        super(context);
        Log.e("Quillpad", "TextFieldView should not be called!!!");
    }

    public TextFieldView(FragmentActivity activity, TextField field, FormInstance instance,
                         ValueChangeListener listener, ValidationListener validationListener) {
        super(activity, field, instance, listener, validationListener);
    }

    @Override
    public int getLayoutId() {
        // A table summary cell takes precedence over the vertical or horizontal layout.
        if (component.isTableSummaryCell()) {
            return R.layout.table_summary_text_cell;
        } else if (component.isVerticalOrientation()) {
            return R.layout.text_view_vertical_field;
        } else {
            return R.layout.text_view_horizontal_field;
        }
    }

    @Override
    public void bindValueFields(boolean enableValues, List<ComponentValueField> valueFields) {
        super.bindValueFields(enableValues, valueFields);

        // get the view
        editText = (AutoCompleteTextView) findViewById(R.id.edit_field);
        editText.setOnFocusChangeListener(this);
        editText.setOnKeyListener(this);

        // The formula default applies unless the field sits under a parent label and values are
        // disabled; in that case the stored value is shown instead.
        if (component.getDefaultFieldFormula(getContext()) != null && (!component.isParentLabelField() || enableValues)) {
            //we are formula driven
            registerFieldReceiver();

            String value = component.getDefaultValue(getContext());
            editText.setText(value);
        } else {
            // valueFields must hold at least one entry. The stored value is converted for display,
            // and on a parse failure the text is left unset and the error is logged.
            currentValue = valueFields.get(0).getFieldValue();

            try {
                editText.setText(component.convertFromDbToDisplayValue(getContext(), currentValue));
            } catch (ParseException e) {
                Log.e("Quillpad", "Unable to convert value for display: " + currentValue, e);
            }
        }

        // Enabled only when values are enabled and the component is not read-only.
        boolean enabled = !(!enableValues || component.isReadOnly());

        editText.setEnabled(enabled);
        if (enabled) {

            // Only enabled fields report edits, and every text change broadcasts the whole current
            // text.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    broadcastFieldChanged(String.valueOf(s));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }
        ViewGroup containerView = (ViewGroup) findViewById(R.id.edit_field_container);

        applyComponentStyle(this, editText, containerView, component);

        editText.setGravity(TextAlignments.toGravity(component.getValueTextAlignment()));

        // set field input type
        if (component.getFieldInputType() != null) {
            editText.setInputType(component.getFieldInputType().getInputTypeFlags());

        } else {
            // Fallback when the component gives no input type: plain text with sentence
            // capitalisation.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        // Setting both minimum and maximum lines to the same count fixes the box height; the count
        // defaults to 1.
        int numberOfLines = component.getNumberOfLines() != null ? component.getNumberOfLines() : 1;

        editText.setMinLines(numberOfLines);
        editText.setMaxLines(numberOfLines);
        editText.setSingleLine(component.isSingleLine());
        editText.setEllipsize(TextUtils.TruncateAt.END);

        Integer maxLength = component.getMaxLength();

        if (maxLength != null) {
            // Installs a single length filter, replacing any filters the layout set.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }

        String hint = component.getHint(getContext());
        if (hint != null) {
            editText.setHint(hint);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText field = (EditText) view;
                // Schedules validation when a field with no known raw value now holds text.
                if (TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(field.getText().toString())) {
                    scheduleValidation();
                }

                if (component.hasFormatSpecifier()) {
                    // On losing focus, the typed text is taken as the new raw value and replaced
                    // by its formatted display form.
                    if (!hasFocus) {
                        try {
                            currentValue = field.getText().toString();
                            field.setText(component.convertFromDbToDisplayValue(getContext(), currentValue));
                        } catch (ParseException e) {
                            Log.e("Quillpad", "Unable to convert value for display: " + currentValue, e);
                        }
                    } else {
                        // we don't display the readable (localised) value on
                        // the screen
                        // only the 'raw' data value
                        if (currentValue == null) {
                            try {
                                currentValue = component.convertFromDisplayToDBValue(getContext(), field.getText().toString());
                            } catch (ParseException e) {
                                currentValue = field.getText().toString();
                            }
                        }
                        field.setText(currentValue);
                        // Fields inside a list get their text selected on focus, so typing
                        // replaces it.
                        if (component.getContainingListName() != null) {
                            field.selectAll();
                        }
                    }
                }
                if (!TextUtils.isEmpty(component.getOptionListName())) {
                    if (!hasFocus) {
                        // Entered text is added to the named option list, so later focus on this
                        // list offers it as a suggestion.
                        instance.addAutoCompleteValue(component.getOptionListName(), field.getText().toString());
                    } else {
                        // The suggestion list is reloaded on each focus gain. A null list, such as
                        // after a load error, keeps whatever adapter was set before.
                        String[] autoList = getAutoCompleteArray();
                        if (autoList != null) {
                            TextFieldView.this.autoCompleteAdapter = new ArrayAdapter<String>(getContext(),
                                    android.R.layout.simple_dropdown_item_1line, autoList);
                            TextFieldView.this.editText.setAdapter(TextFieldView.this.autoCompleteAdapter);
                        }
                    }
                }

            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (listener != null) {
                    // Sends this field's guidance notes on every touch, and returns false so the
                    // touch still reaches the text box for normal handling.
                    listener.onValueChanged(component.getGuidanceNotes(getFullDataFieldName()));
                }
                return false;
            }
        });

        setupActionButton();
    }

    /**
     * Can throw ParseException from display conversion, and NumberFormatException when a percent
     * argument is not a number.
     */
    public void recalculateDefaultFormula() throws ParseException {
        FieldFormula defaultFieldFormula = component.getDefaultFieldFormula(getContext());

        if (defaultFieldFormula != null) {
            String existingFieldValue = editText.getText().toString();

            // ok what we do here is we work out the value of the formula.
            // what we get back is the "raw" value
            // of the data captured in the form. We use this to set the value
            // but if there is special formatting of data
            // then we need to convert it for display
            Set<String> args = defaultFieldFormula.getArguments();

            Map<String, String> argValues = new HashMap<String, String>();
            for (String argName : args) {

                // Arguments are looked up by their indexed full name. A missing view is logged and
                // its argument is left out of argValues.
                String argFullFieldName = getIndexedFieldName(argName);
                FormComponentView argFieldView = formulaArgumentValues.get(argFullFieldName);

                if (argFieldView != null) {
                    // Concat mode joins the arguments' displayed values as text; the other mode
                    // treats them as numbers.
                    if (defaultFieldFormula.isConcatMode()) {
                        // simply get the display value of the field.
                        argValues.put(argName, argFieldView.getDisplayedDbValue());
                    } else {
                        List<ComponentValueField> fields = argFieldView.getValueFields(false);

                        String value = null;
                        // Numeric mode reads a field only when it has exactly one value field. A
                        // trailing percent sign becomes a fraction, for example "15%" gives 15 /
                        // 100 = "0.15". Anything empty or unreadable falls back to "0".
                        if (fields != null && fields.size() == 1) {
                            value = fields.get(0).getFieldValue();

                            if (value.endsWith("%")) {
                                value = String.valueOf((Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0f));
                            }
                        }
                        if (TextUtils.isEmpty(value)) {
                            value = "0";
                        }

                        argValues.put(argName, value);
                    }

                } else {
                    Log.e("Quillpad", "Argument value not found for: " + argFullFieldName + " ( " + formulaArgumentValues.toString() + " )");
                }
            }

            String newValue = defaultFieldFormula.calculateValue(argValues).toString();

            // if we are decimal - then we only want the whole part
            String formatSpecifier = component.getFormatSpecifier(getContext());
            // With a format specifier that has an alternate separator, only the whole part is
            // kept, for example "12.75" gives "12". The pattern "[.]" matches a literal dot.
            if (formatSpecifier != null && Label.getAlternateSeparator(formatSpecifier) != null) {
                newValue = newValue.split("[.]")[0];
            }

            editText.setText(component.convertFromDbToDisplayValue(getContext(), newValue));
            currentValue = newValue;

            // Skips the animation and broadcast while the form is initialising, and when the
            // displayed text is unchanged, so identical results do not notify listeners again.
            if (!instance.isInitialisingForm()) {
                if (!editText.getText().toString().equals(existingFieldValue)) {
                    animateValueColor(editText);
                    broadcastFieldChanged(newValue);
                }
            }
        }
    }

    /**
     * For Enter on a single-line field, key-down asks validationListener to move focus, and both
     * key-down and key-up are consumed. Multi-line fields and all other keys pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean retVal = true;

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isInteractive()) {
                    validationListener.onFocusRequested(TextFieldView.this);
                } else {
                    // this means that no keyboard input was required so we
                    // shouldn't consume the event
                    retVal = false;
                }
            }
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Each action shows the button only when it can run. CALL, SMS_TEXT and NAVIGATION check
     * currentValue at bind time, so formula fields, whose currentValue is still null then, get no
     * button. Their click handlers read currentValue at tap time.
     */
    private void setupActionButton() {
        TextField.FieldActionType fieldActionEnum = component.getFieldActionEnum();
        if (fieldActionEnum != null) {
            FontAwesomeText button = (FontAwesomeText) findViewById(R.id.action_button);
            button.setIcon(fieldActionEnum.getAwesomeIconCode());

            switch (fieldActionEnum) {
                case CALL:
                    if (currentValue != null && PhoneIntents.hasTelephony(getContext())) {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PhoneIntents.dial(getContext(), currentValue, false);
                            }
                        });
                    }
                    break;
                case SMS_TEXT:
                    if (currentValue != null && PhoneIntents.hasTelephony(getContext())) {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PhoneIntents.sendSms(getContext(), currentValue, component.getSmsMessage(), false);
                            }
                        });
                    }
                    break;
                case BARCODE:
                    boolean hasCamera = BarcodeScanner.hasCamera(activity);
                    if (hasCamera && BarcodeScanner.isAvailable(activity)) {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Registered once per view and kept until releaseResources; the
                                // scanned text comes back through BarcodeReceiver.
                                if (barcodeReceiver == null) {
                                    barcodeReceiver = new BarcodeReceiver();
                                    activity.registerReceiver(barcodeReceiver, new IntentFilter("com.beardedhen.formhatcher.ACTION_BARCODE_SCANNED"));
                                }
                                BarcodeScanner.startScanWithDefaultCode(activity, BarcodeScanner.ScanMode.BAR_CODE);
                            }
                        });
                    }
                    break;
                case NAVIGATION:
                    if (currentValue != null) {
                        // The raw value becomes the destination of a map query, and the button
                        // appears only if some activity can handle that intent.
                        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + currentValue));
                        if (IntentUtils.isIntentAvailable(activity, mapIntent)) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.startActivity(mapIntent);
                                }
                            });
                        }
                    }
                    break;
                case LOCATION:
                    // we always provide a location option
                    button.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void releaseResources() {
        if (barcodeReceiver != null) {
            activity.unregisterReceiver(barcodeReceiver);
            barcodeReceiver = null;
        }
    }

    /**
     * Any failure is logged and reported to analytics and yields null. The caller then keeps its
     * current adapter.
     */
    private String[] getAutoCompleteArray() {
        String[] autoList = null;
        List<String> autoValues;
        try {
            autoValues = instance.getAutoCompleteArray(activity, component.getOptionListName());
        } catch (Exception e) {
            Log.e("Quillpad", "Error getting auto complete list: " + component.getOptionListName());
            AnalyticsLogger.logError(activity, AnalyticsLogger.AnalyticsEvent.AUTO_COMPLETE_LIST_ERROR, "Auto complete list error.", e);
            return null;
        }
        if (autoValues != null) {
            // Copies the list into a String array sized by toArray.
            autoList = autoValues.toArray(new String[0]);
        }
        return autoList;
    }

    @Override
    protected boolean isInteractive() {
        Integer numberOfLines = component.getNumberOfLines();

        return (numberOfLines == null || numberOfLines == 1);
    }

    @Override
    public boolean hasPendingChanges() {
        // Any enabled field reports pending changes, whether or not its text changed.
        return (editText.isEnabled());
    }

    @Override
    public void setError(String errorMsg) {
        if (editText != null) {
            editText.setError(errorMsg);
        }
    }

    @Override
    public String getStatusText(boolean isNewForm) {
        String statusText = null;

        if (editText != null) {// here check the data field for value
            String existingValue = editText.getText().toString();

            if (component.isRequired(isNewForm) && (TextUtils.isEmpty(existingValue))) {
                statusText = getMandatoryFieldError();

            } else {
                Pattern regExPattern = component.getValidatorRegExPattern();
                if (regExPattern != null) {

                    if (!regExPattern.matcher(existingValue).matches()) {
                        if (TextUtils.isEmpty(component.getValidatorMessage())) {
                            statusText = getResources().getString(R.string.invalid_field_format);
                        } else {
                            statusText = component.getValidatorMessage();
                        }
                    }
                }
            }
        }

        return statusText;
    }

    @Override
    public String getDisplayedDbValue() {
        String value = editText.getText().toString();

        if (!hasFocus()) {
            try {
                value = component.convertFromDisplayToDBValue(getContext(), value);
            } catch (ParseException e) {
                Log.e("Quillpad", "Unable to parse data: ", e);
                value = null;
            }
        }

        return value;

    }

    @Override
    public void setEditable(boolean isEditable) {
    }

    @Override
    public void onOptionChanged(String optionCode) {
        if (!component.isParentLabelField() || editText.isEnabled()) {
            try {
                recalculateDefaultFormula();
            } catch (ParseException | NumberFormatException e) {
                // A source still being typed, such as ".", leaves the result as it was
                Log.e("Quillpad", "Error computing formula", e);
            }
        }
    }

    /**
     * The broadcast carries no field id, so any scan result received while registered replaces the
     * text. On an enabled field the text watcher then broadcasts the change.
     */
    private class BarcodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String barcodeVal = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_BARCODE");

                editText.setText(barcodeVal);
            }
        }

    }

}
