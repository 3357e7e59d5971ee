package net.simonvt.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the simonvt backport of CalendarView, which no registry serves. It is the
 * framework CalendarView with the backport's listener type, which DialogCalendarBuilder uses.
 */
public class CalendarView extends android.widget.CalendarView {

    public interface OnDateChangeListener {
        void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDateChangeListener(final OnDateChangeListener listener) {
        super.setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
                listener.onSelectedDayChange(CalendarView.this, year, month, dayOfMonth);
            }
        });
    }
}
