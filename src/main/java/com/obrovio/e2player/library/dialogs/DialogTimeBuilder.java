/*
 * Inflates a time layout with two number pickers, one for hour and one for minute. setCalendar
 * stores the given Calendar itself, not a copy, and sets both pickers from it. Each later picker
 * change writes straight into that same object, so getCalendar and the caller see the edited time.
 * setCalendar must be called before the user turns a picker, since both listeners write into the
 * stored field.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;

import de.eltalor.gbplayer2.R;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class DialogTimeBuilder extends DialogBuilder {
    private NumberPicker mNumberPickerHour;
    private NumberPicker mNumberPickerMinute;
    private Calendar mCurrentCalendar;

    public DialogTimeBuilder(final Context context) {
        super(context, R.layout.dialog_time_layout);

        mNumberPickerHour = (NumberPicker) mDialogView.findViewById(R.id.dialog_hour);
        // 0 to 23 matches the range of Calendar.HOUR_OF_DAY, which both the listener and
        // setCalendar use, so a picker value maps to the field unchanged.
        mNumberPickerHour.setMaxValue(23);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setFocusable(true);
        mNumberPickerHour.setFocusableInTouchMode(true);

        mNumberPickerMinute = (NumberPicker) mDialogView.findViewById(R.id.dialog_minute);
        // 0 to 59 matches Calendar.MINUTE.
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setFocusable(true);
        mNumberPickerMinute.setFocusableInTouchMode(true);

        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                mCurrentCalendar.set(Calendar.HOUR_OF_DAY, newValue);
            }
        });

        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                mCurrentCalendar.set(Calendar.MINUTE, newValue);
            }
        });
    }

    public Calendar getCalendar() {
        return mCurrentCalendar;
    }


    /**
     * For a calendar at 14:05, the hour picker shows 14 and the minute picker shows 5. The date
     * part is never touched.
     */
    public DialogTimeBuilder setCalendar(Calendar calendar) {
        mCurrentCalendar = calendar;
        mNumberPickerHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        mNumberPickerMinute.setValue(calendar.get(Calendar.MINUTE));

        return this;
    }
}
