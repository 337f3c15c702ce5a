/*
 * Renders a radio-group component as one RadioButton per option, restores the saved choice and
 * reports changes. bindValueFields inflates the buttons, gives each its option value as tag and
 * its position as id, styles them by report level and attaches touch and checked-change listeners.
 * A checked change updates selectedValue, which getDisplayedDbValue and getValueFields return for
 * saving. It also notifies the value listener, a delayed validation refresh, other fields through
 * a broadcast, and the activity when it is a ChoiceChangeListener. When nothing is selected, the
 * label gets a coloured asterisk for the null report level.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.formsonmobile.lite.custom.R;

import java.util.List;

public class RadioGroupView extends FormComponentView<RadioGroup> {

    /**
     * Current option value; read from the first value field on bind and replaced from the checked
     * button's tag.
     */
    private String selectedValue = "";

    private android.widget.RadioGroup radioGroup;     // issues with class name conflict

    public RadioGroupView(Context context) {
        super(context);

        // this view should not be accessed in quite this way...
        Log.e("FormsOnMobile", "RadioGroupView should not be called!!!");
    }

    public RadioGroupView(
            android.support.v4.app.FragmentActivity activity,
            RadioGroup component,
            FormInstance instance,
            ValueChangeListener valueChangeListener,
            ValidationListener validationListener) {
        super(activity, component, instance, valueChangeListener, validationListener);
    }

    @Override
    public int getLayoutId() {
        return component.isVerticalOrientation() ? R.layout.radio_group_vertical_field : R.layout.radio_group_horizontal_field;
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {

        super.bindValueFields(enabled, valueFields);

        // Expects at least one value field; only the first is used.
        selectedValue = valueFields.get(0).getFieldValue();

        radioGroup = (android.widget.RadioGroup) findViewById(R.id.radio_group);
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int selectedId = View.NO_ID;

        ReportLevel markStyleLevel = ReportLevel.NO_PROBLEM;

        if (component.getOptions(activity) != null) {
            // Buttons are disabled when the specifier is locked, even if the caller asked for
            // enabled.
            enabled = enabled && !isSpecifierLocked();

            int index = 0;
            for (OptionListItem option : component.getOptions(activity)) {
                RadioButton optionButton = (RadioButton) inflater.inflate(
                        R.layout.radio_button_field, null);

                optionButton.setTag(option.getValue());
                // Ids are option positions, so getCheckedRadioButtonId in getStatusText returns
                // the checked option's index or View.NO_ID.
                optionButton.setId(index);

                ReportLevel reportLevel = component.getReportingLevel(index);
                // Options whose report level is INVALID_VALUE keep the default button drawable.
                if (reportLevel != ReportLevel.INVALID_VALUE) {
                    final int backgroundResource = reportLevel.getBackgroundResId();
                    final Drawable buttonDrawable =
                            getResources()
                                    .getDrawable(backgroundResource);
                    optionButton.setButtonDrawable(buttonDrawable);
                }

                // extra vertical padding around each option
                int leftPadding = optionButton.getPaddingLeft();
                int rightPadding = optionButton.getPaddingRight();
                // The 9 is added to the existing top and bottom padding in pixels.
                optionButton.setPadding(leftPadding,
                        optionButton.getPaddingTop() + 9,
                        rightPadding,
                        optionButton.getPaddingBottom() + 9);

                // finally check if option should be selected
                if (!TextUtils.isEmpty(selectedValue)) {
                    // The button is checked before the checked-change listener below is attached,
                    // so restoring the saved value does not fire that listener.
                    if (selectedValue.equals(option.getValue())) {
                        optionButton.setChecked(true);
                        selectedId = index;
                    }
                }
                optionButton.setEnabled(enabled);
                optionButton.setText(option.getLabel());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On finger up the button is briefly made focusable and takes focus so this
                    // view's focus change handler runs. Focusability is then removed and a click
                    // is performed; returning false lets normal touch handling continue.
                    optionButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                                view.setOnFocusChangeListener(RadioGroupView.this);
                                view.requestFocus();

                                view.setFocusableInTouchMode(false);
                                view.setFocusable(false);
                                view.performClick();
                            }
                            return false;
                        }
                    });
                }


                optionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Unchecking a button is ignored; only the newly checked one drives the
                        // update.
                        if (isChecked) {

                            setError(null);

                            scheduleValidation();

                            selectedValue = (String) compoundButton.getTag();

                            if (component.getReportingLevel(selectedValue) != ReportLevel.INVALID_VALUE) {
                                // force style update here
                                invalidate();
                                // Skipped while the form is still initialising; the refresh runs
                                // 100 ms later on the current thread's handler.
                                if (!instance.isInitialisingForm() && null != validationListener) {
                                    Handler handler = new Handler();

                                    Runnable run = new Runnable() {
                                        @Override
                                        public void run() {
                                            validationListener.onRefresh();
                                        }
                                    };

                                    // wait a bit before validating the form.
                                    handler.postDelayed(run, 100);
                                }
                            }

                            if (null != listener) {
                                listener.onValueChanged(component.getGuidanceNotes(component.getDataFieldName(), selectedValue));
                            }

                            broadcastFieldChanged(selectedValue);

                            if (activity instanceof ChoiceChangeListener) {
                                ((ChoiceChangeListener) activity).onChoiceChanged();
                            }
                            String label = RadioGroupView.this.label.getText().toString();
                            // Drops a trailing required marker once the field is no longer
                            // required, e.g. the label "Colour *" becomes "Colour".
                            if (!component.isRequired(instance.isNew()) && label.endsWith(" *")) {
                                label = label.substring(0, label.length() - 2);
                                RadioGroupView.this.label.setText(label);
                            }
                        }
                    }
                });

                radioGroup.addView(optionButton);

                index++;
            }
            // No option matched the saved value, so the mark style uses the report level for an
            // empty value.
            if (selectedId == View.NO_ID) {
                markStyleLevel = component.getReportingLevel(null);
            }

        }
        ViewGroup root = (ViewGroup) findViewById(R.id.radio_group_container);
        applyComponentStyle(this, radioGroup, root, component);
        if (markStyleLevel != ReportLevel.NO_PROBLEM) {
            final int indicatorColourId = markStyleLevel.getIndicatorColourId();
            int colour = getResources().getColor(indicatorColourId);
            // Keeps the low 24 RGB bits as six hex digits for the font tag, e.g. colour 0xFF00AA00
            // becomes 00AA00.
            String hex = String.format("%06X", (0xFFFFFF & colour));
            String text = label.getText().toString() + " <font color=#" + hex + ">*</font>";
            label.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void setEditable(boolean enabled) {

    }

    @Override
    public List<ComponentValueField> getValueFields(boolean saveEnabled) {

        String value = getDisplayedDbValue();
        ReportLevel reportLevel = ReportLevel.INVALID_VALUE;
        // Empty and null values both use the null report level.
        if (TextUtils.isEmpty(value)) {
            reportLevel = component.getReportingLevel(null);
        } else {
            reportLevel = component.getReportingLevel(value);
        }
        // Writes into the first value field and returns the whole list, so any further fields pass
        // through unchanged.
        ComponentValueField valueField = valueFields.get(0);
        valueField.setFieldName(component.getDataFieldName());
        valueField.setFieldValue(value);
        valueField.setReportLevel(reportLevel);
        return valueFields;
    }


    @Override
    public void releaseResources() {

    }

    @Override
    public void setError(String msg) {
        // The error is shown on a separate indicator view, not on the buttons.
        TextView errorTextView = (TextView) findViewById(R.id.error_indicator);
        errorTextView.setError(msg);
    }


    @Override
    public String getStatusText(boolean isNewForm) {

        int checkedId = radioGroup.getCheckedRadioButtonId();
        // Uses the group's checked button rather than selectedValue.
        return component.isRequired(isNewForm) && checkedId == View.NO_ID ? getMandatoryFieldError() : null;
    }

    @Override
    public String getDisplayedDbValue() {
        // May be null when the bound field had no value and nothing has been checked since.
        return selectedValue;
    }
}
