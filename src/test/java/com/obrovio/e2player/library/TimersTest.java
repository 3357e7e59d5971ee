/*
 * Drives the Timers tab of the main screen against the receiver in mReceiver: one test takes the
 * grouped list through a refresh, opening a row, a confirmed delete and the add action, and the
 * other makes the receiver refuse a delete. Timers are added or removed on the receiver through
 * the ConnectionManager singleton, and the tab does not see those changes until it refreshes, so
 * the list can be checked both stale and refreshed. The shown helper cuts the list down to its
 * section titles and timer names, so the assertions ignore times and other row texts.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.data.Timers;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/** The Timers tab: grouped list, opening, deleting, add and refresh. */
public class TimersTest extends ReceiverTestCase {
    /**
     * Section titles and timer names the list may show; shown drops every other visible text, so
     * each assertion names only these.
     */
    private static final List<String> SHOWN = List.of("Planned", "Completed", "In progress",
            "Football Live", "The Long Road", "Quiz Hour");

    @Test
    public void timersAreGroupedRefreshedOpenedDeletedAndAdded() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // Navigation item 2 is the tab holding timers_list_view, and the settle lets its first
        // load finish. The list starts with one planned and one completed timer, and no In
        // progress title shows while that group is empty.
        main.getActionBar().setSelectedNavigationItem(2);
        AppHost.settle(300);
        ListView list = (ListView) main.findViewById(R.id.timers_list_view);
        assertEquals(List.of("Planned", "Football Live", "Completed", "The Long Road"), shown(list));

        // a timer the receiver got meanwhile shows after refresh
        addRunningTimer();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_timers));
        // Only the refresh brings Quiz Hour in, because addRunningTimer went to the receiver
        // directly; its group lands after Completed.
        assertTrue(AppHost.settleUntil(5000, () -> shown(list).size() == 6));
        assertEquals(List.of("Planned", "Football Live", "Completed", "The Long Road", "In progress", "Quiz Hour"),
                shown(list));

        // a timer row opens the editor on that timer
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Football Live", AppHost.follow(main).getTitle().toString());

        // delete asks, then the receiver and the list lose the timer
        list.getChildAt(3).findViewById(R.id.timers_row_delete).performClick();
        AlertDialog ask = (AlertDialog) AppHost.shownDialog();
        assertTrue(AppHost.visibleTexts(ask.getWindow().getDecorView()).contains("Delete the timer \"The Long Road\"?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With its only timer gone, the Completed title goes too, which leaves four entries.
        assertTrue(AppHost.settleUntil(5000, () -> shown(list).size() == 4));
        assertEquals(List.of("Planned", "Football Live", "In progress", "Quiz Hour"), shown(list));
        assertNull(AppHost.shownDialog());
        assertEquals(List.of("Football Live", "Quiz Hour"), mReceiver.timers().stream().map(Receiver.Timer::name).toList());
        // The receiver must have got a timerdelete request whose sRef is the deleted timer's
        // service reference, URL-encoded.
        assertTrue(mReceiver.requests().stream().anyMatch(r -> r.startsWith("/web/timerdelete?sRef=1%3A0%3A1%3A4001%3A40")));
        // the in-progress row now sits where the completed one was
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals("Quiz Hour", AppHost.follow(main).getTitle().toString());

        // add opens an empty editor
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // With no timer to edit, the editor's title is the plain "Timer".
        assertEquals("Timer", AppHost.follow(main).getTitle().toString());
    }

    @Test
    public void deleteRefusedByTheReceiverShowsItsText() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        main.getActionBar().setSelectedNavigationItem(2);
        AppHost.settle(300);
        // the receiver drops the planned timer behind the list's back
        ConnectionManager.getInstance().removeTimer(Timers.getInstance().getQueuedTimers().get(0), response -> { });
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.timers().size() == 1));

        ListView list = (ListView) main.findViewById(R.id.timers_list_view);
        // Child 1 is that stale planned row, so confirming its delete makes the receiver answer
        // with a refusal.
        list.getChildAt(1).findViewById(R.id.timers_row_delete).performClick();
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settleUntil(5000, () -> {
            Dialog shown = AppHost.shownDialog();
            return shown != null && AppHost.visibleTexts(shown.getWindow().getDecorView()).contains("No such timer");
        }));
        // The error dialog shows exactly a title, the receiver's text and one button.
        assertEquals(List.of("Error", "No such timer", "OK"),
                AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView()));
        // A refused delete leaves the list as it was, stale row included.
        assertEquals(List.of("Planned", "Football Live", "Completed", "The Long Road"), shown(list));
    }

    // a timer on Alpha One that began ten minutes ago, added on the receiver through the app
    private void addRunningTimer() throws Exception {
        // Timer times are whole seconds since the epoch: beginning 600 s ago and ending 3000 s
        // ahead makes the timer run now, for example now = 10000 gives 9400 to 13000.
        long now = System.currentTimeMillis() / 1000;
        Timer timer = new Timer();
        timer.setServiceReference("1:0:1:1001:10:1:C00000:0:0:0:");
        timer.setName("Quiz Hour");
        timer.setDescription("");
        timer.setTimeBegin(now - 600);
        timer.setTimeEnd(now + 3000);
        timer.setAfterEvent(3);
        ConnectionManager.getInstance().addTimer(timer, response -> { });
        // Three means the two timers the receiver started with plus this one; the list is not
        // refreshed here.
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.timers().size() == 3));
    }

    // the section titles and timer names the list shows, in order
    private static List<String> shown(View list) {
        // retainAll keeps list order and any duplicates, so the result reads top to bottom.
        List<String> shown = new ArrayList<String>(AppHost.visibleTexts(list));
        shown.retainAll(SHOWN);
        return shown;
    }
}
