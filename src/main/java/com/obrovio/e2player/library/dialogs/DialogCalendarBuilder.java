/*
 * Inflates a calendar layout and keeps the Calendar given to setCalendar as its state. It stores
 * that object itself, not a copy, and each day the user picks is written into it, so the caller's
 * Calendar changes too. setCalendar must run before the user can pick a day, because the listener
 * writes into the stored field.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;

import de.eltalor.gbplayer2.R;

import java.util.Calendar;

import net.simonvt.calendarview.CalendarView;

public class DialogCalendarBuilder extends DialogBuilder {
    private CalendarView mCalendarView;
    private Calendar mCurrentCalendar;

    public DialogCalendarBuilder(final Context context) {
        super(context, R.layout.dialog_calendar_layout);

        mCalendarView = (CalendarView) mDialogView.findViewById(R.id.dialog_calendar);
        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                mCurrentCalendar.set(year, month, dayOfMonth);
            }
        });
    }

    public Calendar getCalendar() {
        return mCurrentCalendar;
    }

    public DialogCalendarBuilder setCalendar(Calendar calendar) {
        mCurrentCalendar = calendar;
        mCalendarView.setDate(calendar.getTimeInMillis());

        return this;
    }
}
