/*
 * Checks the TV tab of the main screen against the test receiver. It covers the bouquet pager and
 * its drawn title indicator, and each service row's running event, progress wheel and picon. It
 * also covers the bouquet chooser, the long-press Record and Zap actions, and whether the tab's
 * parts, refresh timers and listeners are rebuilt or released as tabs change and the screen is
 * destroyed. Assertions read what the views show: visibleTexts for ordinary views, drawnTexts for
 * views that draw their own text, and shownList to find the list on the page the pager shows.
 * Dialog rows are chosen by their text through pick and findList.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Timers;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import receiver.Receiver;

/** The TV tab: bouquet pages, service rows, the bouquet chooser and the long-press actions. */
@Config(qualifiers = "h1000dp")
public class TvTabTest extends ReceiverTestCase {
    /**
     * ALPHA is the reference of row 0, Alpha One, and NEWS is that of row 3, Beta News, which a
     * Zap should make current.
     */
    private static final String ALPHA = "1:0:1:1001:10:1:C00000:0:0:0:";
    private static final String NEWS = "1:0:1:2001:20:1:C00000:0:0:0:";
    /**
     * Event titles Alpha One runs in turn, one per half hour; the running one is index now / 1800
     * % 4, so now = 9000 gives slot 5 and index 1, Quiz Hour.
     */
    private static final String[] ALPHA_TITLES = {"City Stories", "Quiz Hour", "Garden Time", "Evening Talk"};

    @Test
    public void bouquetPagesShowServiceRowsWithTheRunningEvent() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Three bouquets make three pages; the indicator draws its titles instead of holding text
        // views, so they are read back from a canvas.
        assertEquals(3, pager.getAdapter().getCount());
        List<String> titles = drawnTexts(main.findViewById(R.id.indicator));
        assertTrue(titles.toString(), titles.contains("Favourites (TV)") && titles.contains("News"));

        // The h1000dp height in the class's configuration gives the list room for rows 0 to 5; a
        // ListView only has children for rows on screen, so getChildAt would otherwise return
        // null.
        ListView list = shownList(main);
        long now = System.currentTimeMillis() / 1000;
        // begin rounds now down to the half hour, where the running event starts, and the event
        // ends 1800 s later; a begin at 14:00 shows as "14:00 - 14:30".
        long begin = now / 1800 * 1800;
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(List.of("Alpha One", hours.format(new Date(begin * 1000)) + " - "
                        + hours.format(new Date((begin + 1800) * 1000)), ALPHA_TITLES[(int) (now / 1800 % 4)]),
                AppHost.visibleTexts(list.getChildAt(0)));
        // the progress wheel: elapsed minutes and the share of the event gone by
        List<String> wheel = drawnTexts(list.getChildAt(0).findViewById(R.id.service_row_progress));
        // The wheel's first drawn text is the minutes since begin; one minute of slack covers the
        // clock moving on between the row's drawing and now.
        assertTrue(wheel.toString(), Math.abs(Long.parseLong(wheel.get(0)) - (now - begin) / 60) <= 1);

        // no picon files: drawn text picons of the default size, HD channels with the badge
        Bitmap alpha = picon(list.getChildAt(0));
        // With no picon files the row gets a drawn bitmap of the default picon width; the shadow
        // bitmap's description names what was drawn on it, so the badge appears there only for the
        // HD channel in row 1.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_width), alpha.getWidth());
        assertFalse(shadowOf(alpha).getDescription().contains("picon_hd_badge"));
        assertTrue(shadowOf(picon(list.getChildAt(1))).getDescription().contains("picon_hd_badge"));

        // the section is a header row, without picon or event
        View section = list.getChildAt(2);
        assertEquals(List.of("More channels"), AppHost.visibleTexts(section));
        assertEquals(R.id.service_section_title, section.getId());
        assertEquals(List.of("Beta News", "Gamma Sport", "Delta Cinema"), List.of(
                AppHost.visibleTexts(list.getChildAt(3)).get(0), AppHost.visibleTexts(list.getChildAt(4)).get(0),
                AppHost.visibleTexts(list.getChildAt(5)).get(0)));

        // a tap on the centre title opens the bouquet chooser, which jumps to the bouquet picked
        tap(main.findViewById(R.id.indicator));
        Dialog chooser = AppHost.shownDialog();
        assertTrue(AppHost.visibleTexts(chooser.getWindow().getDecorView()).contains("Choose a bouquet"));
        pick(chooser, "Sport");
        AppHost.settle(300);
        // Sport is the third bouquet, so the pager moves to page 2, whose first row is Gamma
        // Sport.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Gamma Sport", AppHost.visibleTexts(shownList(main).getChildAt(0)).get(0));
    }

    @Test
    public void longPressRecordsTheRunningEventOrShowsTheRefusalAndZaps() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ListView list = shownList(main);
        long now = System.currentTimeMillis() / 1000;
        // Record should book the event running on Alpha One now.
        String running = ALPHA_TITLES[(int) (now / 1800 % 4)];

        longPress(list, 0, "Record");
        // The new timer is the receiver's third, after the two it starts with, and it spans the
        // running event's half-hour slot.
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.timers().size() == 3));
        Receiver.Timer added = mReceiver.timers().get(2);
        assertEquals(List.of(ALPHA, running, now / 1800 * 1800, now / 1800 * 1800 + 1800),
                List.of(added.sRef(), added.name(), added.begin(), added.end()));
        // Waiting for the Timers singleton to hold three as well shows that the app reloaded its
        // own timers after the add.
        assertTrue(AppHost.settleUntil(5000, () -> Timers.getInstance().getTimers().size() == 3));
        List<String> shown = AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("\"" + running + "\" will be recorded."));

        // a service the receiver does not know (its reference changed here): its refusal shows
        Bouquets.getInstance().getBouquets().get(0).getServices().get(1).setReference("1:0:1:9999:0:0:0:0:0:0:");
        longPress(list, 1, "Record");
        assertTrue(AppHost.settleUntil(5000, () -> AppHost.visibleTexts(AppHost.shownDialog().getWindow()
                .getDecorView()).contains("Unknown service '1:0:1:9999:0:0:0:0:0:0:'")));
        // The refused Record adds no timer.
        assertEquals(3, mReceiver.timers().size());

        // Row 3 is Beta News, so a Zap should make NEWS the receiver's current service.
        longPress(list, 3, "Zap");
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.currentService().equals(NEWS)));
    }

    @Test
    public void theTvTabComesBackOnThePageLeftWithOneCopyOfEachPartAndItsRows() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1); // a swipe to "News"
        AppHost.settle(300);
        // Going to navigation item 1 and back to 0 takes the TV tab off screen and brings it back.
        main.getActionBar().setSelectedNavigationItem(1);
        AppHost.settle(300);
        main.getActionBar().setSelectedNavigationItem(0);
        AppHost.settle(300);

        // The pager comes back on page 1, News, not on the first page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Beta News", AppHost.visibleTexts(shownList(main).getChildAt(0)).get(0));
        Fragment tv = main.getSupportFragmentManager().findFragmentByTag("tv");
        // Two child fragments under the tv fragment means its parts were not added a second time
        // on return.
        assertEquals(2, tv.getChildFragmentManager().getFragments().size());
        // every services list the tab holds has its rows again, not only the pages made anew
        for (Fragment page : tv.getChildFragmentManager().findFragmentByTag("tv_services")
                .getChildFragmentManager().getFragments()) {
            // Null entries and pages without a view are skipped, because only a page with a view
            // has a list to check.
            if (page != null && page.getView() != null) {
                assertNotNull(((ListView) page.getView().findViewById(R.id.services_list_view)).getAdapter());
            }
        }
    }

    @Test
    public void leavingTheScreensLeavesNoRefreshTimerOrListenerBehind() throws Exception {
        // Counted before the main screen starts, so the last check compares against the count the
        // screen began from.
        int statusListeners = AppHost.listeners(ConnectionManager.getInstance(), "statusChanged");
        MainActivity main = AppHost.startMain(mReceiver);
        List<Adapter> lists = AppHost.pageLists((ViewPager) main.findViewById(R.id.pager), R.id.services_list_view);
        // Thread count while the services lists show; each list runs one redraw timer, so leaving
        // them should lower the count by the number of lists.
        long withLists = AppHost.timerThreads(-1);
        main.getActionBar().setSelectedNavigationItem(4); // the remote: no list or grid shows
        AppHost.settle(300);

        // the lists' 30 s redraws end, and the lists no longer follow their bouquets
        long none = AppHost.timerThreads(withLists - lists.size());
        // For example, 5 threads with two lists must fall to 3.
        assertEquals(withLists - lists.size(), none);
        // No services list may still listen for servicesChanged on any bouquet.
        assertEquals(0, AppHost.changesOn(lists, Bouquets.getInstance().getBouquets(), "servicesChanged"));

        // the EPG grids' 5 s redraws end as well
        main.getActionBar().setSelectedNavigationItem(1);
        AppHost.settle(300);
        main.getActionBar().setSelectedNavigationItem(4);
        AppHost.settle(300);
        // Back on the remote, the count returns to where it was after the lists stopped.
        assertEquals(none, AppHost.timerThreads(none));

        // a main screen that goes leaves no listener on the connection
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        // Destroying the screen must remove each statusChanged listener it added to the
        // connection.
        assertEquals(statusListeners, AppHost.listeners(ConnectionManager.getInstance(), "statusChanged"));
    }

    // the services list of the pager's current page
    private static ListView shownList(MainActivity main) {
        // A ViewPager places page n at left n × width, and its children are not kept in page
        // order, so the current page is the child at that offset; a 480 px pager on page 1 means
        // the child at left 480. The method returns null when no child sits there.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (ListView) page.findViewById(R.id.services_list_view);
            }
        }
        return null;
    }

    private static Bitmap picon(View row) {
        // The row must be a service row whose picon is a BitmapDrawable; a section title or
        // another drawable fails the casts.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.service_row_picon)).getDrawable()).getBitmap();
    }

    // the texts a custom-drawn view draws
    private static List<String> drawnTexts(View view) {
        // The bitmap takes the view's own size, so the view must be laid out: createBitmap throws
        // on a width or height of 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow canvas records each drawText call in order, so the list follows draw order.
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    // a tap in the middle of the view
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, well short of a long press.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // long-presses the row and picks the action from the menu that opens
    private static void longPress(ListView list, int position, String action) {
        // Calls the list's long-click listener directly, with the position as the id, instead of
        // holding a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        pick(AppHost.shownDialog(), action);
    }

    // clicks the row with the text in the dialog's list
    private static void pick(Dialog dialog, String text) {
        // The settle lets the dialog lay out its list; getChildAt only has children once the rows
        // are laid out.
        AppHost.settle(100);
        ListView items = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared with equals, so the dialog's adapter must hold the labels
            // themselves; the row clicked is the child at the same index, which assumes the list
            // is not scrolled.
            if (items.getItemAtPosition(i).equals(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        // Failing here points to a missing menu entry instead of a null click further on.
        throw new AssertionError(text + " not offered");
    }

    private static ListView findList(View view) {
        // Depth-first in child order: returns the first ListView met, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
