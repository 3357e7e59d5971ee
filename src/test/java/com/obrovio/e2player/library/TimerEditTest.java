/*
 * Tests the timer editor, opened from the timers tab (tab 2), against the local receiver's timer
 * list. openPlannedTimer opens the editor on the receiver's second timer through an
 * ActivityController, so a test can recreate it; the new-timer test opens it from the add item
 * instead. Edits go through the editor's list rows: a tap opens a dialog, and helpers fill it and
 * press its buttons. Back then offers to save, which sends timerchange or timeradd. The tests
 * compare the receiver's stored timer and the main list, or check that a refused save keeps the
 * editor open with its edits.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;

import de.eltalor.gbplayer2.R;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import receiver.Receiver;

/** The timer editor: every field, saving a changed or a new timer, and the receiver's refusal. */
public class TimerEditTest extends ReceiverTestCase {
    /**
     * Service references of two channels in the receiver's lists, in the form the stored timers
     * carry.
     */
    private static final String NEWS = "1:0:1:2001:20:1:C00000:0:0:0:";
    private static final String CINEMA = "1:0:1:4001:40:1:C00000:0:0:0:";

    private MainActivity mMain;
    private TimerEditActivity mEdit;
    /**
     * Kept so that a test can recreate the editor the way a device rotation does.
     */
    private ActivityController<TimerEditActivity> mEditor;

    @Test
    public void editingATimerChangesItOnTheReceiver() throws Exception {
        Receiver.Timer old = openPlannedTimer();
        // Takes the old begin's date and moves two days on, at 20:15; the end falls on that same
        // day at 21:45.
        Calendar begin = calendar(old.begin());
        begin.add(Calendar.DAY_OF_MONTH, 2);
        begin.set(Calendar.HOUR_OF_DAY, 20);
        begin.set(Calendar.MINUTE, 15);
        Calendar end = (Calendar) begin.clone();
        end.set(Calendar.HOUR_OF_DAY, 21);
        end.set(Calendar.MINUTE, 45);

        // Row 0 is the channel, followed by title, description, begin date, begin time, end date
        // and end time, each edited in a dialog.
        chooseChannel(1, 0); // News: Beta News
        enterText(1, "Morning Match");
        enterText(2, "The match again.");
        pickDate(3, begin);
        pickTime(4, 20, 15);
        pickDate(5, end);
        pickTime(6, 21, 45);
        tapRow(7); // repeat: Monday, Friday; Wednesday on and off again
        for (int day : new int[] {0, 4, 2, 2}) {
            // Each click in the repeat dialog toggles a day, so the two clicks on index 2 leave it
            // off.
            list(dialog()).performItemClick(null, day, day);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(8);
        // Picking from this list closes it without pressing a button.
        list(dialog()).performItemClick(null, 1, 1); // standby
        AppHost.settle(100);
        tapRow(9);
        tapRow(10);
        List<String> shown = AppHost.visibleTexts(list(mEdit));
        // The new channel, title and description show in the editor's rows.
        assertTrue(shown.toString(), shown.containsAll(List.of("Beta News", "Morning Match", "The match again.")));

        saveOnBack();
        assertTrue(AppHost.settleUntil(5000, mEdit::isFinishing));
        // Times reach the receiver in seconds. The whole stored timer is compared, so every field
        // set above must have arrived.
        assertEquals(new Receiver.Timer(NEWS, "Beta News", begin.getTimeInMillis() / 1000,
                end.getTimeInMillis() / 1000, "Morning Match", "The match again.", 1, 1, 1, 17), mReceiver.timers().get(1));
        assertTrue(mReceiver.requests().stream().anyMatch(r -> r.startsWith("/web/timerchange?")));
        // After saving, the main screen's timer list shows the new title.
        assertTrue(AppHost.visibleTexts(list(mMain)).contains("Morning Match"));
    }

    @Test
    public void aNewTimerIsAddedOnTheReceiver() throws Exception {
        mMain = AppHost.startMain(mReceiver);
        mMain.getActionBar().setSelectedNavigationItem(2);
        AppHost.settle(300);
        // The current time in seconds, cut to the minute: 125,000 ms gives 2 minutes, which is 120
        // s. It is read before the editor opens, so the new timer's default begin should fall
        // within 60 s of it.
        long minute = System.currentTimeMillis() / 60000 * 60;
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        mEdit = (TimerEditActivity) AppHost.follow(mMain);
        // A new timer's title reads Timer until a name is entered.
        assertEquals("Timer", mEdit.getTitle().toString());

        chooseChannel(0, 5); // Favourites, below its section row: Delta Cinema
        enterText(1, "Night Train");
        // The editor's title follows the name row.
        assertEquals("Night Train", mEdit.getTitle().toString());
        saveOnBack();
        assertTrue(AppHost.settleUntil(5000, mEdit::isFinishing));
        // from the minute the editor opened in, for an hour
        Receiver.Timer added = mReceiver.timers().get(2);
        // The 60 s tolerance allows for the minute turning over between this reading and the
        // editor's own.
        assertEquals(minute, added.begin(), 60);
        // The begin falls on a whole minute.
        assertEquals(0, added.begin() % 60);
        // One hour long, with an empty description.
        assertEquals(new Receiver.Timer(CINEMA, "Delta Cinema", added.begin(), added.begin() + 3600, "Night Train", "",
                0, 0, 3, 0), added);
        assertTrue(mReceiver.requests().stream().anyMatch(r -> r.startsWith("/web/timeradd?")));
        assertTrue(AppHost.visibleTexts(list(mMain)).contains("Night Train"));
    }

    @Test
    public void aTimerTheReceiverRefusesKeepsTheEdits() throws Exception {
        Receiver.Timer old = openPlannedTimer();
        Calendar dayBefore = calendar(old.end());
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        enterText(1, "Early Match");
        pickDate(5, dayBefore);

        saveOnBack();
        // The receiver refuses an end that is not after the begin, and the editor shows that
        // message in a dialog.
        assertTrue(AppHost.settleUntil(5000, () -> dialog() != null && AppHost.visibleTexts(
                dialog().getWindow().getDecorView()).contains("Timer end is not after its begin")));
        // The editor stays open and keeps the edits.
        assertFalse(mEdit.isFinishing());
        assertTrue(AppHost.visibleTexts(list(mEdit)).contains("Early Match"));
        // The receiver's stored timer is unchanged.
        assertEquals(old, mReceiver.timers().get(1));
    }

    @Test
    public void backWithoutChangesOrAnsweredNoLeavesTheTimer() throws Exception {
        openPlannedTimer();
        // With no edits, back closes the editor without asking.
        mEdit.onBackPressed();
        assertTrue(mEdit.isFinishing());

        ListView timers = list(mMain);
        // Reopens the same timer from the main list.
        timers.performItemClick(null, 1, 1);
        mEdit = (TimerEditActivity) AppHost.follow(mMain);
        enterText(1, "Early Match");
        mEdit.onBackPressed();
        // Answering No discards the edit and closes the editor.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mEdit.isFinishing());
        timers.performItemClick(null, 1, 1);
        // The reopened editor shows the receiver's title, not the discarded one.
        assertEquals("Football Live", AppHost.follow(mMain).getTitle().toString());
        assertFalse(mReceiver.requests().stream().anyMatch(r -> r.startsWith("/web/timerchange?")));
    }

    @Test
    public void aChannelChosenAfterTurningTheDeviceIsTaken() throws Exception {
        openPlannedTimer();
        // the user opens the channel picker, turns the device, then picks a channel
        tapRow(0);
        // Recreating rebuilds the editor and its channel picker; the pick must still reach the new
        // editor.
        mEdit = mEditor.recreate().get();
        pickChannel(1, 0); // News: Beta News
        assertTrue(AppHost.visibleTexts(list(mEdit)).contains("Beta News"));
    }

    // opens the timers tab and the editor on its planned timer, the receiver's second
    private Receiver.Timer openPlannedTimer() throws Exception {
        mMain = AppHost.startMain(mReceiver);
        mMain.getActionBar().setSelectedNavigationItem(2);
        AppHost.settle(300);
        // Index 1 is the receiver's second timer.
        list(mMain).performItemClick(null, 1, 1);
        // Builds the editor from the intent the main screen started, through a controller, so that
        // mEditor can recreate it later.
        mEditor = Robolectric.buildActivity(TimerEditActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
        mEdit = mEditor.get();
        assertEquals("Football Live", mEdit.getTitle().toString());
        return mReceiver.timers().get(1);
    }

    private void tapRow(int row) {
        // Clicks by position, then settles briefly so the dialog the row opens is showing.
        list(mEdit).performItemClick(null, row, row);
        AppHost.settle(100);
    }

    // the channel picker's page of the bouquet, then its row
    private void chooseChannel(int bouquet, int row) {
        tapRow(0);
        pickChannel(bouquet, row);
    }

    private void pickChannel(int bouquet, int row) {
        // The picker is found by its tag, which also works after a recreate.
        DialogFragment picker = (DialogFragment) mEdit.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewPager pager = (ViewPager) picker.getView().findViewById(R.id.dialog_pager);
        pager.setCurrentItem(bouquet, false);
        AppHost.settle(200);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the one whose left edge equals the pager's scroll offset; its
            // neighbours are laid out beside it.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                find(pager.getChildAt(i), ListView.class).performItemClick(null, row, row);
            }
        }
        AppHost.settle(100);
        // Picking a channel removes the picker.
        assertFalse(picker.isAdded());
    }

    private void enterText(int row, String text) {
        tapRow(row);
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    // taps the day on the calendar's week rows, scrolled to its week (a column per day after the week number)
    private void pickDate(int row, Calendar day) {
        tapRow(row);
        CalendarView calendar = find(dialog().getWindow().getDecorView(), CalendarView.class);
        ListView weeks = find(calendar, ListView.class);
        Calendar min = calendar(calendar.getMinDate() / 1000);
        // Counts days from the first cell of the calendar's first week: the days since the min
        // date plus the min date's place in its week. Example: a min date on a Wednesday (4) with
        // Sunday (1) as first day gives offset 3; a day 10 days later then gives 13, which is week
        // row 1, column 6.
        long days = ChronoUnit.DAYS.between(date(min), date(day))
                + (min.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        // Scrolls that week to the top, so it is child 0 below.
        weeks.setSelection((int) (days / 7));
        AppHost.settle(100);
        View week = weeks.getChildAt(0);
        int cells = calendar.getShowWeekNumber() ? 8 : 7;
        // The centre of the day's column; with week numbers there are 8 cells and the first is
        // skipped. For column 6 this gives x = width × 7.5 / 8.
        float x = week.getWidth() * (cells - 7 + days % 7 + 0.5f) / cells;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a tap.
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    // types the hour and the minute into their pickers, each taken when its field loses the focus
    private void pickTime(int row, int hour, int minute) {
        tapRow(row);
        View time = dialog().getWindow().getDecorView();
        // The time dialog's pickers in tree order, hour first, then minute.
        List<NumberPicker> pickers = findAll(time, NumberPicker.class, new ArrayList<NumberPicker>());
        int[] values = {hour, minute};
        for (int i = 0; i < 2; i++) {
            EditText field = find(pickers.get(i), EditText.class);
            field.requestFocus();
            field.setText(Integer.toString(values[i]));
            // The picker takes typed text when its field loses focus, so clearing focus commits
            // the value.
            field.clearFocus();
        }
        assertEquals(hour, pickers.get(0).getValue());
        assertEquals(minute, pickers.get(1).getValue());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void saveOnBack() {
        mEdit.onBackPressed();
        // Back with edits asks to save first.
        assertTrue(AppHost.visibleTexts(dialog().getWindow().getDecorView()).contains("Save timer"));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog dialog() {
        // Null when no dialog is showing; the wait in the refusal test relies on this.
        return (AlertDialog) AppHost.shownDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        AppHost.settle(100);
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.timers_list_view);
    }

    private static ListView list(TimerEditActivity edit) {
        return (ListView) edit.findViewById(R.id.timer_edit_list);
    }

    private static ListView list(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Throws when the tree has no such view, rather than returning null.
        return findAll(root, type, new ArrayList<T>()).get(0);
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
        // Collects matches depth-first, the root before its children.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static Calendar calendar(long seconds) {
        // Uses the default time zone, so the fields read as local date and time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    private static LocalDate date(Calendar calendar) {
        // Calendar counts months from 0, LocalDate from 1.
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
