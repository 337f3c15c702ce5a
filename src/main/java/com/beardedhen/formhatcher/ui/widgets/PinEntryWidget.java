/*
 * Shows a row of masked PIN slots and records the digits typed into them. buildFields must run
 * before any method that walks pinFields; it inflates one slot per digit with spacers between
 * them. addDigit and deleteDigit move pinIndex and swap the slot's indicator, and isComplete
 * compares pinIndex with the length given to buildFields. setColorFailed and markSuccess paint the
 * slots at once, then after DELAY_MS reset or disable them from a Handler callback.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.formsonmobile.lite.custom.R;

import java.util.ArrayList;
import java.util.List;

public class PinEntryWidget extends LinearLayout {

    /**
     * Milliseconds the failure or success colour stays before the delayed reset or disable runs.
     */
    private static final int DELAY_MS = 600;

    private ViewGroup fieldContainer;
    private int pinLength;
    private int pinIndex;
    private String pin;
    private List<View> pinFields;
    protected LayoutInflater inflater;

    public PinEntryWidget(Context context) {
        super(context);
        initViews();
    }

    public PinEntryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PinEntryWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        fieldContainer = (ViewGroup) inflater.inflate(R.layout.pin_entry_layout,
                this, false);
        addView(fieldContainer);
        // pinIndex counts filled slots and is also the index of the next slot to fill.
        pinIndex = 0;
        pin = "";
    }

    public String getPin() {
        return pin;
    }

    public void buildFields(int length) {

        pinLength = length;
        pinFields = new ArrayList();

        for (int i = 0; i < length; i++) {
            View field = inflater.inflate(R.layout.pin_entry_asterisk_field,
                    this, false);
            fieldContainer.addView(field);

            pinFields.add(field);
            field.getBackground();

            // Spacers go only between slots: a length of 4 gives 4 slots and 3 spacers.
            if (i < length - 1) {
                View spacer = inflater.inflate(R.layout.pin_spacer,
                        this, false);
                fieldContainer.addView(spacer);
            }
        }
    }

    public void setTextFieldColor(int color)
    {
        for (View pinField : pinFields) {
            pinField.setBackgroundColor(color);
        }
    }

    public void setColorFailed(boolean enable) {
        // The delayed runnable turns the slots white, clears the PIN and then calls setEnabled,
        // which repaints them grey or white again.
        setTextFieldColor(getResources().getColor(R.color.reporting_level_critical));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                resetTextFieldColor();
                clear();
                setEnabled(enable);
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread.
        new Handler().postDelayed(runnable, DELAY_MS);
    }

    public void markSuccess() {
        setTextFieldColor(getResources().getColor(R.color.indicator_green));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setEnabled(false);
            }
        };
        new Handler().postDelayed(runnable, DELAY_MS);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the slots change state here; disabled slots turn grey and enabled ones white,
        // replacing any flash colour.
        for (View pinField : pinFields) {
            FontAwesomeText textField = (FontAwesomeText) pinField;
            textField.setEnabled(enabled);
            if (!enabled) {
                textField.setBackgroundColor(getResources().getColor(R.color.mid_grey));
            } else {
                textField.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void resetTextFieldColor() {
        setTextFieldColor(getResources().getColor(R.color.white));
    }

    public interface PinEntryListener {
        void onFinished();
    }

    /**
     * Returns whether or not the PIN length has been reached.
     * @return {@code true} if the PIN is complete.
     */
    public boolean isComplete() {
        // Before buildFields both values are 0, so an unbuilt widget reports complete.
        return pinLength == pinIndex;
    }

    /**
     * Gets whether or not the pin entry is currently empty.
     * @return {@code true} if no digits are entered.
     */
    public boolean isEmpty() {
        return pinIndex == 0;
    }

    /**
     * Removes the last entered digit, if any.
     */
    public void deleteDigit() {
        if (pinIndex > 0) {
            // The last filled slot is pinIndex - 1: after "123" the slot at index 2 is emptied and
            // pin becomes "12".
            FontAwesomeText t = (FontAwesomeText) pinFields.get(pinIndex - 1);
            t.setText(R.string.pin_empty_progress_indicator);
            pin = pin.substring(0, pin.length() - 1);
            pinIndex--;
        }
    }

    /**
     * Appends a digit to the PIN unless it is already complete.
     */
    public void addDigit(int d) {
        if (!isComplete()) {
            FontAwesomeText t = (FontAwesomeText) pinFields.get(pinIndex);
            // Filled slots get the full indicator through setIcon; empty ones get the empty
            // indicator through setText.
            t.setIcon(getResources().getString(R.string.pin_full_progress_indicator));
            // Integer.toString(d) of a value outside 0–9 appends more than one character.
            pin += Integer.toString(d);
            pinIndex++;
        }
    }

    public boolean matches(String compare) {
        // compare must not be null; the match is exact string equality, so "0123" matches only
        // with its leading zero.
        return compare.equals(pin);
    }

    /**
     * Clears the PIN completely, revealing an empty field.
     */
    public void clear() {
        // Clearing leaves slot colours and enabled state as they are.
        pinIndex = 0;
        pin = "";
        for (View pinField : pinFields) {
            FontAwesomeText t = (FontAwesomeText) pinField;
            t.setText(R.string.pin_empty_progress_indicator);
        }
    }
}
