package com.beardedhen.formhatcher.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.formsonmobile.lite.custom.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date, a time or both for a date/time field. OK hands back the picked date, Clear hands
 * back null, and Cancel or back reports the cancel.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final DateTimePickedListener listener;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    /**
     * Holds the initial date, so the parts a mode does not show (the year, the day, or the whole
     * date for time only) keep their initial values.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DateTimePickerDialog(Context context, DateTimePickedListener listener, DateTimePickerMode mode) {
        super(context);
        this.listener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker_dialog, null);
        datePicker = (DatePicker) view.findViewById(R.id.date_time_picker_date);
        timePicker = (TimePicker) view.findViewById(R.id.date_time_picker_time);

        // The date picker shows in every mode except TIME.
        datePicker.setVisibility(mode == DateTimePickerMode.TIME ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(mode.hasTime() ? View.VISIBLE : View.GONE);
        if (mode == DateTimePickerMode.DATE_DAY_MONTH_ONLY) {
            // The year stays at the initial date's year, because onClick sets it from the picker.
            hideDateSpinner("year");
        } else if (mode == DateTimePickerMode.DATE_MONTH_YEAR_ONLY) {
            hideDateSpinner("day");
        }

        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.date_time_picker_clear), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setOnCancelListener(this);

        // Until setInitialDate is called again, the dialog starts at the current date and time.
        setInitialDate(calendar);
    }

    /**
     * The spinner date picker names its year, month and day spinners with framework ids.
     */
    private void hideDateSpinner(String name) {
        // getIdentifier gives 0 for an unknown name, and findViewById then finds nothing, so the
        // null check covers both cases.
        View spinner = datePicker.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    public void set24HourFormat(boolean is24Hour) {
        timePicker.setIs24HourView(is24Hour);
    }

    public void setInitialDate(Calendar date) {
        // Copies the time value, so later changes to the caller's Calendar do not move the dialog.
        calendar.setTimeInMillis(date.getTimeInMillis());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (datePicker.getVisibility() == View.VISIBLE) {
                // This set keeps the hour and minute already in calendar, so date-only modes keep
                // the initial time of day.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
            if (timePicker.getVisibility() == View.VISIBLE) {
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            }
            // Seconds and milliseconds are zeroed, so two picks of the same minute give equal
            // Dates.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            listener.onDateSelected(calendar.getTime());
        } else if (which == BUTTON_NEUTRAL) {
            listener.onDateSelected(null);
        } else {
            // The Cancel button reports the same way as back in onCancel.
            listener.onPickerCancelled();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onPickerCancelled();
    }

    public enum DateTimePickerMode {
        DATE,
        TIME,
        DATE_AND_TIME,
        DATE_DAY_MONTH_ONLY,
        DATE_MONTH_YEAR_ONLY;

        public boolean hasTime() {
            // Only these two modes show the time picker; the date modes keep the initial time.
            return this == TIME || this == DATE_AND_TIME;
        }
    }

    public interface DateTimePickedListener {
        void onPickerCancelled();

        /**
         * @param date the picked date, or null when the user cleared the field
         */
        void onDateSelected(Date date);
    }
}
