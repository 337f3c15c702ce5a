package com.beardedhen.formhatcher.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.intents.IntentKeys;
import com.beardedhen.formhatcher.style.StyleParser;
import com.beardedhen.formhatcher.style.StyleParser.StyledSegment;
import com.beardedhen.formhatcher.ui.ComponentFocusListener;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All field views should sub-class this class
 */
public abstract class FormComponentView<T extends FormComponent> extends LinearLayout implements View.OnFocusChangeListener {

    private static final long ANIMATION_DURATION_MS = 6000L;

    /**
     * A callback class to notify listener of value changes within the view
     */
    public interface ValueChangeListener {

        public void onValueChanged(String dbValue);
    }

    public interface ValidationListener {

        public void onValidate();

        public void onRefresh();

        void onFocusRequested(View childView);
    }

    protected android.support.v4.app.FragmentActivity activity;
    protected T component;
    protected FormInstance instance;
    protected ValueChangeListener listener;
    protected ValidationListener validationListener;
    protected List<ComponentValueField> valueFields;
    protected List<FormComponentView<?>> childFields;
    protected TextView label = null;
    protected Map<String, FormComponentView<?>> formulaArgumentValues;
    private FieldChangeReceiver changeReceiver;

    public FormComponentView(Context context) {
        super(context);
    }

    /**
     * Field views are constructed with basic attributes:
     *
     * @param activity
     * @param component
     * @param instance
     * @param listener
     */

    public FormComponentView(
            android.support.v4.app.FragmentActivity activity,
            T component,
            FormInstance instance,
            ValueChangeListener listener,
            ValidationListener validationListener) {
        super(activity);
        this.activity = activity;
        this.component = component;
        this.instance = instance;
        this.listener = listener;
        this.validationListener = validationListener;
    }

    /**
     * This method is used by subclasses to define the layout to inflate
     *
     * @return
     */

    protected abstract int getLayoutId();

    /**
     * Returns whether the field is displaying its default value
     *
     * @return
     */

    public boolean isDefaultValue() {
        boolean isDefault = false;
        if (this.component instanceof PhotoGallery) {
            isDefault = valueFields.size() < 2;
        } else if (this.component instanceof PhotoCapture) {
            isDefault = TextUtils.isEmpty(this.getDisplayedDbValue());
        } else {
            View editField = this.findViewById(R.id.edit_field);
            if (this.component instanceof Label && editField != null && editField.isEnabled()) {
                try {
                    Label labelComponent = (Label) this.component;
                    String displayedValue = labelComponent.convertFromDbToDisplayValue(this.getContext(), this.getDisplayedDbValue());
                    String dbDefaultValue = labelComponent.getDefaultValue(this.getContext());
                    String defaultValue = labelComponent.convertFromDbToDisplayValue(this.getContext(), dbDefaultValue);
                    isDefault = displayedValue.equals(defaultValue);
                } catch (ParseException e) {
                    Log.e("FormsOnMobile", "Parsing error.", e);
                }
            }
        }

        return isDefault;
    }

    /**
     * Sets the style of the edit view only (assumes label is not visible)
     */

    public void styleEditField() {
        TextView lblLabel = (TextView) this.findViewById(R.id.label);
        TextView edtField = (TextView) this.findViewById(R.id.edit_field);

        if (lblLabel != null) {
            lblLabel.setVisibility(GONE);
        }

        if (this.component instanceof Label && edtField != null) {
            Label labelComponent = (Label) this.component;
            if (labelComponent.isReadOnly() && labelComponent.getTextColor(false) == null) {
                edtField.setTextColor(activity.getResources().getColor(R.color.table_read_only_colour));
            }
            edtField.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.table_cell_bg));
            edtField.setSelectAllOnFocus(true);
        }
    }

    /**
     * If the label and value weights are not the same, the label
     * should have the difference applied
     *
     * @param labelWeight
     * @param valueWeight
     */

    public void setLabelWeights(int labelWeight, int valueWeight) {
        Label labelComponent = (Label) this.component;
        TextView lblLabel = (TextView) this.findViewById(R.id.label);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lblLabel.getLayoutParams();
        layoutParams.weight = labelWeight - valueWeight;
        lblLabel.setGravity(Gravity.RIGHT);
        lblLabel.setText(labelComponent.getLabel(activity));

        ViewGroup linEditFieldContainer = (ViewGroup) this.findViewById(R.id.edit_field_container);
        LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) linEditFieldContainer.getLayoutParams();
        linParams.weight = valueWeight;
    }

    /**
     * When using a formula to determine another field's value, the preceding field
     * should be setup so that when its value is changed, the change event can be
     * handled by this view
     */

    protected void onOptionChanged(String optionCode) {

    }

    /**
     * Binds database value fields to the view
     *
     * @param editable
     * @param fields
     */

    @SuppressLint("DefaultLocale")
    public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
        this.valueFields = fields;

        // Hides an empty label in vertical layouts
        this.label = (TextView) this.findViewById(R.id.label);
        if (this.component instanceof Label) {
            String label = ((Label) this.component).getLabel(this.getContext());
            if (this.component.isVerticalOrientation() && TextUtils.isEmpty(label)) {
                this.label.setVisibility(View.GONE);
            }
        }
    }

    public List<ComponentValueField> getValueFields(boolean createDefault) {
        if (this.valueFields != null) {
            if (this instanceof PhotoGalleryView) {
                Log.e("FormHatcher-debug", "|Entered gallery values: " + this.valueFields.toString());
            } else {
                if (this.valueFields.size() == 1) {
                    this.valueFields.get(0).setFieldValue(this.getDisplayedDbValue());
                }
            }
        }
        return this.valueFields;
    }


    public abstract void setEditable(boolean editable);

    @Override
    protected void onDetachedFromWindow() {
        this.releaseResources();
        if (this.changeReceiver != null) {
            this.getContext().unregisterReceiver(this.changeReceiver);
            this.changeReceiver = null;
        }
        super.onDetachedFromWindow();
    }

    public abstract void releaseResources();

    public void inflateLayout(LayoutInflater inflater, ViewGroup fieldContainer) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        View rootView = inflater.inflate(this.getLayoutId(), this, false);
        this.setLayoutParams(rootView.getLayoutParams());
        this.addView(rootView, layoutParams);
    }

    protected void applyComponentStyle(
            ViewGroup container,
            View fieldView,
            View valueView,
            FormComponent fieldComponent
    ) {
        if (fieldView != null && fieldView instanceof TextView) {
            this.applyFieldStyle((TextView) fieldView);
        }

        if (this.label != null) {
            if (fieldComponent instanceof Label) {
                Label labelComponent = ((Label) fieldComponent);
                String fieldLabel = labelComponent.getLabel(this.getContext());

                // Appends the draft indicator, or otherwise the required indicator
                if (labelComponent.isRequiredForDraft()) {
                    fieldLabel = fieldLabel + this.getResources().getString(R.string.required_for_draft_field_indicator);
                } else if (labelComponent.isRequired(this.instance.isNew())) {
                    fieldLabel = fieldLabel + this.getResources().getString(R.string.required_field_indicator);
                }

                if (labelComponent.getCapitaliseLabel()) {
                    fieldLabel = fieldLabel.toUpperCase();
                }

                this.label.setText(fieldLabel);
            }

            Integer textSize = fieldComponent.getTextSize(this.getContext(), true);
            if (textSize != null) {
                this.label.setTextSize(textSize);
            }

            Integer textColour = fieldComponent.getTextColor(true);
            if (textColour != null) {
                this.label.setTextColor(textColour);
            }

            Boolean bold = fieldComponent.getBold(true);
            Boolean italic = fieldComponent.getItalic(true);

            if ((bold != null && bold) || (italic != null && italic)) {
                int style = bold != null && bold ? Typeface.BOLD : Typeface.NORMAL;

                if (style != Typeface.NORMAL) {
                    this.label.setTypeface(null, style);
                }
                if (italic != null && italic) {
                    String contents = this.label.getText().toString();
                    // Italic is applied through the rich text mark-up
                    this.label.setText("[i]" + contents + "[/i]");
                }
            }

            this.applyPadding(this.label, true);

            // Horizontal layouts use the configured or default label weight
            Integer weight = !fieldComponent.isVerticalOrientation()
                    ? fieldComponent.getLayoutWeight(true) != null ? fieldComponent.getLayoutWeight(true) : this.activity.getResources().getInteger(R.integer.field_weighting_label)
                    : null;

            // If the label is a single height (normal) or not styled, then it can be
            // vertically centred no problem. If it is multi-line, then the layout gravity
            // needs to make it vertically top so the padding will look sensible
            if (weight != null || !fieldComponent.isSingleHeight()) {
                if (this.label.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.label.getLayoutParams();

                    if (weight != null) {
                        params.width = 0;
                        params.weight = weight;
                    }

                    if (!fieldComponent.isSingleHeight()) {
                        params.gravity = android.view.Gravity.LEFT | Gravity.TOP;
                    }

                }
            }
            // Applies rich text mark-up to label
            this.applyRichText(this.label, fieldComponent);
        }

        if (valueView != null) {
            this.applyPadding(valueView, false);

            // If there is a value view, it should use the proportions specified or default ones
            Integer weight = !fieldComponent.isVerticalOrientation()
                    ? fieldComponent.getLayoutWeight(false) != null ? fieldComponent.getLayoutWeight(false) : this.activity.getResources().getInteger(R.integer.field_weighting_value)
                    : null;

            if (weight != null && valueView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) valueView.getLayoutParams();
                params.width = 0;
                params.weight = weight;
            }
        }

        if (fieldComponent.isColumnComponent()) {
            if (container.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.weight = 0;
            }
        } else {
            if (container != null) {
                Integer weight = fieldComponent.getLayoutWeight();
                if (weight != null && container.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
                    params.width = 0;
                    params.weight = weight;
                }
            }
        }
    }

    /**
     * Adjust any padding on the label or the field.
     * The component's padding is added to the view's existing padding, labels
     * get a default right padding, and multi-height labels an extra top padding.
     *
     * @param view    - the label or field that is being set padding
     * @param isLabel - used to distinguish between potential differences in same internal settings
     */

    private void applyPadding(View view, boolean isLabel) {
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();

        // Stylesheet padding
        Integer paddingLeft = this.component.getPaddingLeft(isLabel);
        if (paddingLeft != null) {
            left += DensityUtils.dpToPx(view.getContext(), paddingLeft);
        }

        Integer paddingRight = this.component.getPaddingRight(isLabel);
        if (paddingRight == null && isLabel) {
            // This is so text is not right up against the lines
            paddingRight = this.getResources().getInteger(R.integer.padding_default_label_value);
        }
        if (paddingRight != null) {
            right += DensityUtils.dpToPx(view.getContext(), paddingRight);
        }

        // Extra top padding for labels that are not single height
        top += isLabel && !this.component.isSingleHeight() ? view.getContext().getResources().getInteger(R.integer.multi_line_label_top_padding) : 0;
        view.setPadding(left, top, right, bottom);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            View nextView = this.focusSearch(View.FOCUS_LEFT);
            nextView.requestFocus();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Notifies the activity, if it listens for it, of focus changes of the field.
     * @param view
     * @param hasFocus
     */

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (this.activity instanceof ComponentFocusListener) {
            // 	Some field need to request the software keyboard be displayed
            boolean displayKeyboardIfHidden = hasFocus && !(this.component instanceof TextField);
            ((ComponentFocusListener) this.activity).onComponentFocusChanged(
                    view,
                    this.component,
                    hasFocus,
                    displayKeyboardIfHidden);
        }
    }

    /**
     * While the form is being validated, asks the validation listener
     * to validate again shortly afterwards
     */

    protected void scheduleValidation() {
        if (this.instance.isValidatingForm() && this.validationListener != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FormComponentView.this.validationListener.onValidate();
                }
            }, 100);
        }
    }

    /**
     * Whether the field accepts input from the user
     *
     * @return
     */

    protected boolean isInteractive() {
        return true;
    }

    /**
     * Returns the value currently displayed, in its database form
     *
     * @return
     */

    public abstract String getDisplayedDbValue();

    /**
     * Will indicate whether this view is intended to store a value which differs from its default
     *
     * @return
     */

    public boolean hasPendingChanges() {
        return false;
    }

    /**
     * Identifies sequences of stylable text within the view and insert spans where needed
     *
     * @param view
     */

    protected void applyRichText(TextView view, FormComponent component) {
        if (view.getText() != null) {
            String fieldText = view.getText().toString();
            StyleParser parser = new StyleParser(fieldText);
            List<StyledSegment> segments = parser.parse();
            SpannableStringBuilder textStyle = new SpannableStringBuilder();
            if (segments != null) {
                int i = 0;
                for (StyledSegment segment : segments) {
                    if (segment != null && segment.getText() != null) {
                        // Add any line breaks required before segment
                        for (int j = 0; j < segment.getSpacesBefore(); j++) {
                            textStyle.append("\n");
                        }
                        i = textStyle.length();
                        textStyle.append(segment.getText());
                        if (segment.isBold()) {
                            textStyle.setSpan(new StyleSpan(Typeface.BOLD), i, i + segment.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (segment.isItalic()) {
                            textStyle.setSpan(new StyleSpan(Typeface.ITALIC), i, i + segment.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (segment.isUnderline()) {
                            textStyle.setSpan(new UnderlineSpan(), i, i + segment.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Tracks where the style should start
                        i = textStyle.length();
                    }
                }
            }
            view.setText(textStyle);
        }
    }

    /**
     * Allows the form component to be exposed
     *
     * @return
     */

    public T getComponent() {
        return this.component;
    }

    /**
     * Not supported by default; only logs the error
     *
     * @param error
     */

    public void setError(String error) {
        Log.e("FormsOnMobile", "Attempting to display an error for a control that does not support setError: " + error);
    }

    /**
     * This method should be overridden by any implementing classes that hold some
     * manner of state within them that can be returned as a multi-line or single-line text
     *
     * @param isNewForm
     * @return
     */

    public String getStatusText(boolean isNewForm) {
        return null;
    }

    /**
     * Resets the list of dependent fields
     */

    public void initChildFields() {
        this.childFields = new ArrayList<FormComponentView<?>>();
    }

    /**
     * Indicates that this field has a dependent field within the hierarchy
     *
     * @param formComponentView
     */

    public void addChildField(FormComponentView<?> formComponentView) {
        if (this.childFields == null) {
            this.childFields = new ArrayList<FormComponentView<?>>();
        }
        this.childFields.add(formComponentView);
    }

    /**
     * Sets up a receiver to listen for field change broadcasts
     */

    protected void registerFieldReceiver() {
        this.changeReceiver = new FieldChangeReceiver();
        this.getContext().registerReceiver(
                changeReceiver,
                new IntentFilter("com.beardedhen.formhatcher.ACTION_FIELD_CHANGED"),
                IntentKeys.PERMISSION_INTERNAL_BROADCAST, null
        );
    }

    /**
     * This is used by fields to send a broadcast within the activity containing the form
     */

    protected void broadcastFieldChanged(String optionCode) {
        if (!this.instance.isInitialisingForm()) {
            Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FIELD_CHANGED");
            intent.putExtra(
                    "com.beardedhen.formhatcher.EXTRA_FIELD_NAME",
                    this.getFullDataFieldName());
            // This is needed by dependent views to determine if they are dependent on this option change
            if (optionCode != null) {
                intent.putExtra(
                        "com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE",
                        optionCode);
            }
            intent.setPackage(this.getContext().getPackageName());
            this.getContext().sendBroadcast(intent);

            // If this field is in a list, fire an aggregate source update
            // for dropdowns and numeric text fields, otherwise do not
            if (!TextUtils.isEmpty(this.component.getContainingListName()) && !TextUtils.isEmpty(this.component.getFullFieldComponentId())) {
                boolean requiresRefresh = false;
                if (this.component instanceof Dropdown) {
                    requiresRefresh = true;
                } else if (this.component instanceof TextField) {
                    TextField textField = ((TextField) this.component);
                    Label.FieldInputType inputType = textField.getFieldInputType();
                    if (inputType != null && inputType.isNumericType()) {
                        requiresRefresh = true;
                    }
                }

                if (requiresRefresh) {
                    intent = new Intent("com.beardedhen.formhatcher.ACTION_AGGREGATE_SOURCE_CHANGED");
                    intent.putExtra(
                            "com.beardedhen.formhatcher.EXTRA_AGGREGATE_SOURCE_ID",
                            this.component.getFullFieldComponentId());
                    this.getContext().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * This private receiver is for internal use by the fields contained within the view
     * It will be signalled when a field has posted that its value has changed.
     * If the changed field is one of this view's formula arguments, the view is notified
     */

    private class FieldChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fieldName = intent.getStringExtra(
                    "com.beardedhen.formhatcher.EXTRA_FIELD_NAME"
            );
            if (FormComponentView.this.formulaArgumentValues != null) {
                // Only changes of formula arguments are handled
                if (FormComponentView.this.formulaArgumentValues.containsKey(fieldName)) {
                    String optionCode = intent.getStringExtra(
                            "com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE"
                    );
                    FormComponentView.this.onOptionChanged(optionCode);
                }
            } else {
                Log.e("FormsOnMobile", "Null formulaArgumentValues - onReceive : " + fieldName + " -> " + FormComponentView.this.component.getDataFieldName());
            }
        }

    }


    /**
     * Returns the full data field name for the given field name,
     * using this view's list index
     *
     * @param fieldName
     * @return
     */

    protected String getIndexedFieldName(String fieldName) {
        Long rowIndex = (Long) this.getTag(R.id.ListIndex);
        return this.component.getFullDataFieldName(fieldName, rowIndex, null);
    }

    /**
     * Use the list index to return a single name for the field
     *
     * @return
     */

    public String getFullDataFieldName() {
        Long rowIndex = (Long) this.getTag(R.id.ListIndex);
        return this.component.getFullDataFieldName(rowIndex);
    }

    public Long getListIndex() {
        return (Long) this.getTag(R.id.ListIndex);
    }

    /**
     * When a field's value has a relationship to another field, the field's value should
     * be made available by calling this method, and relationship changes between fields
     * will be handled, and changes can cause actions in this view
     */

    public void putFormulaArgument(String formulaArgumentName, FormComponentView<?> field) {
        if (this.formulaArgumentValues == null) {
            this.formulaArgumentValues = new HashMap<String, FormComponentView<?>>();
        }
        this.formulaArgumentValues.put(formulaArgumentName, field);
    }


    protected boolean isSpecifierLocked() {
        if (this.isParentSpecifier() && this.instance != null && !this.instance.isNew()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Helper for locking out specifying field once set
     *
     * @return
     */

    protected boolean isParentSpecifier() {
        boolean isParentSpecifier = false;
        if (this.component instanceof OptionGroup) {
            isParentSpecifier = ((OptionGroup) this.component).isParentSpecifier();
        }
        return isParentSpecifier;
    }

    protected String getMandatoryFieldError() {
        return this.getContext().getResources().getString(R.string.error_mandatory_field);
    }

    protected void animateValueColor(final TextView textView) {
        // Gets the start colour of the text
        Integer colorFrom = getResources().getColor(R.color.input_hound_blue);
        String dbValue = getDisplayedDbValue();
        try {
            Double value = Double.parseDouble(dbValue);
            if (value < 0.0) {
                colorFrom = getResources().getColor(R.color.indicator_red);
            }
        } catch (NumberFormatException e) {
            //  No-op - will not change from blue to red
        }
        Integer colorTo = getResources().getColor(R.color.black);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(ANIMATION_DURATION_MS);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                textView.setTextColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    protected void applyFieldStyle(TextView view) {
        Integer textSize = this.component.getTextSize(this.getContext(), false);
        if (textSize != null) {
            view.setTextSize(textSize);
        }

        Integer textColour = this.component.getTextColor(false);
        if (textColour != null) {
            view.setTextColor(textColour);
        }
        Boolean bold = this.component.getBold(false);
        Boolean italic = this.component.getItalic(false);

        if ((bold != null && bold) || (italic != null && italic)) {
            int style = bold != null && bold ? Typeface.BOLD : Typeface.NORMAL;
            style = italic != null && italic ? style | android.graphics.Typeface.ITALIC : style;

            if (style != Typeface.NORMAL) {
                view.setTypeface(null, style);
            }
        }
        this.applyRichText(view, this.component);
    }


}
