/*
 * Opens the EPG tab of MainActivity against the local receiver and drives its EPGView grid by
 * hand. draw renders the grid onto a bitmap so that it requests the rows it shows, tap turns a row
 * and minute into pixel coordinates from the grid's dimension resources, and the remaining helpers
 * read back the detail panel. Programme titles are predicted from the clock: Alpha One HD repeats
 * TITLES in 30-minute slots aligned to multiples of 1800 s, so the slot number modulo 4 picks the
 * title. Each step that posts work is followed by settle or settleUntil so the main looper runs.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.e2player.library.views.EPGView;

import de.eltalor.gbplayer2.R;

import org.junit.Test;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import receiver.Receiver;

/** The EPG tab: a grid per bouquet, its EPG requests and the detail panel of a tapped event. */
public class EpgTabTest extends ReceiverTestCase {
    /**
     * Service reference of the grid's row 1; its EPG request carries it URL-encoded.
     */
    private static final String ALPHA_HD = "1:0:19:1002:10:1:C00000:0:0:0:";
    /**
     * Indexed by half-hour slot number modulo 4.
     */
    private static final String[] TITLES = {"City Stories", "Quiz Hour", "Garden Time", "Evening Talk"};

    @Test
    public void tappingAnEventShowsItsDetailWithTheActionsItAllows() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // Navigation item 1 is the EPG tab.
        main.getActionBar().setSelectedNavigationItem(1);
        AppHost.settle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.epg_pager);
        // One pager page per bouquet: 3.
        assertEquals(3, pager.getAdapter().getCount());
        EPGView grid = shownGrid(pager);

        // drawing the grid fetches each shown row's EPG once
        draw(grid);
        // A second draw that asked again would show up as a duplicate below.
        draw(grid);
        String fetch = "/api/epgservice?sRef=" + URLEncoder.encode(ALPHA_HD, "UTF-8");
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.requests().contains(fetch)));
        // Extra settling lets any late requests arrive before counting.
        AppHost.settle(300);
        List<String> fetched = mReceiver.requests().stream().filter(r -> r.startsWith("/api/epgservice")).toList();
        // More than two rows were fetched, and no reference was fetched twice.
        assertTrue(fetched.toString(), fetched.size() > 2 && new HashSet<String>(fetched).size() == fetched.size());

        // Alpha One HD (row 1) runs programmes of 30 minutes; the grid starts at the last half hour
        long start = System.currentTimeMillis() / 1000 / 1800 * 1800;
        // E.g. with start = 1800·1001 s the slot number is 1001, and 1001 % 4 = 1 picks Quiz Hour.
        String running = TITLES[(int) (start / 1800 % 4)];
        View panel = main.findViewById(R.id.epg_detail_container);
        // Minute 15 lies inside the slot running now, which begins at the grid's origin.
        tap(grid, 1, 15);
        // 1 means the panel faded in.
        assertEquals(1f, shownAlpha(panel), 0);
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The time line reads start and end as HH:mm, e.g. "20:30 - 21:00".
        assertEquals(List.of("Alpha One HD", running, hours.format(new Date(start * 1000)) + " - "
                        + hours.format(new Date((start + 1800) * 1000)), running + " on Alpha One HD."),
                List.of(text(panel, R.id.epg_detail_channel), text(panel, R.id.epg_detail_title),
                        text(panel, R.id.epg_detail_time), text(panel, R.id.epg_detail_description)));
        // Minutes since the programme began; a tolerance of 1 covers a minute boundary passing
        // between the two clock readings.
        long elapsed = (System.currentTimeMillis() / 1000 - start) / 60;
        assertTrue(Math.abs(Long.parseLong(wheelText(panel)) - elapsed) <= 1);
        assertEquals(R.drawable.icon2_play, icon(panel, R.id.epg_detail_play));
        // Opening the actions reveals zap; zapping a running programme switches the receiver to
        // ALPHA_HD.
        panel.findViewById(R.id.epg_detail_actions).performClick();
        panel.findViewById(R.id.epg_detail_zap).performClick();
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.currentService().equals(ALPHA_HD)));

        // the next programme: no play or zap, but it can be recorded
        String next = TITLES[(int) ((start / 1800 + 1) % 4)];
        // Minute 37 is 7 minutes into the next slot.
        tap(grid, 1, 37);
        // A future programme has no elapsed time, so the wheel text is empty.
        assertEquals(List.of(next, ""), List.of(text(panel, R.id.epg_detail_title), wheelText(panel)));
        assertEquals(R.drawable.icon2_play_disabled, icon(panel, R.id.epg_detail_play));
        assertEquals(R.drawable.icon2_zap_disabled, icon(panel, R.id.epg_detail_zap));
        // The disabled zap is clicked to show it sends nothing; the count below stays at the one
        // earlier zap.
        panel.findViewById(R.id.epg_detail_zap).performClick();
        panel.findViewById(R.id.epg_detail_rec).performClick();
        // 3 timers: the receiver's two plus the one just recorded.
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.timers().size() == 3));
        Receiver.Timer added = mReceiver.timers().get(2);
        // begin is in seconds, and start + 1800 is the next slot.
        assertEquals(List.of(next, start + 1800), List.of(added.name(), added.begin()));
        assertEquals(1, mReceiver.requests().stream().filter(r -> r.startsWith("/web/zap")).count());

        // tapping it again hides the panel
        tap(grid, 1, 37);
        assertEquals(0f, shownAlpha(panel), 0);
        // Hiding also clears the static selected event.
        assertNull(EPGView.getSelectedEvent());
    }

    @Test
    public void theRecordedEventIsNamedEvenWhenAnotherIsTappedBeforeTheReply() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        EPGView grid = openGrid(main);
        long start = System.currentTimeMillis() / 1000 / 1800 * 1800;
        String next = TITLES[(int) ((start / 1800 + 1) % 4)];
        // the user records Alpha One HD's next programme, then taps Alpha One's before the receiver answers
        tap(grid, 1, 37);
        main.findViewById(R.id.epg_detail_rec).performClick();
        tap(grid, 0, 15);
        assertTrue(AppHost.settleUntil(5000, () -> AppHost.shownDialog() != null));
        List<String> shown = AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView());
        // The success message must name the programme recorded, not Alpha One's tapped afterwards.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.timer_edit_success_message, next)));
    }

    @Test
    public void aQuickSwipeLeftScrollsOnToLaterProgrammes() throws Exception {
        EPGView grid = openGrid(AppHost.startMain(mReceiver));
        // the user flicks the grid to the left from its right edge
        float x = grid.getWidth() - 10, y = grid.getHeight() / 2f;
        // All events share one down time; moves come every 10 ms, 30 px further left each, and
        // release is 150 px left at 50 ms, about 3 px/ms.
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x - 30 * i, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x - 150, y, 0));
        // Offset from the drag alone, before any fling frames run.
        float dragged = grid.getOffsetX();
        // the grid runs on frame by frame (the fling re-posts itself at once, so the clock is moved by hand)
        for (int i = 0; i < 200; i++) {
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The fling must carry the offset past three times where the drag left it.
        assertTrue(dragged + " then " + grid.getOffsetX(), grid.getOffsetX() > 3 * dragged);
    }

    // opens the EPG tab and waits for the first bouquet's EPG
    private EPGView openGrid(MainActivity main) throws Exception {
        main.getActionBar().setSelectedNavigationItem(1);
        AppHost.settle(300);
        EPGView grid = shownGrid((ViewPager) main.findViewById(R.id.epg_pager));
        // One draw makes the visible rows request their EPG; waiting for Alpha One HD's fetch plus
        // 300 ms lets the replies arrive.
        draw(grid);
        String fetch = "/api/epgservice?sRef=" + URLEncoder.encode(ALPHA_HD, "UTF-8");
        assertTrue(AppHost.settleUntil(5000, () -> mReceiver.requests().contains(fetch)));
        AppHost.settle(300);
        return grid;
    }

    // the grid of the pager's current page
    private static EPGView shownGrid(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit one pager width apart, so the current page's left edge is currentItem ×
            // width; e.g. page 2 of a 720 px pager starts at 1440.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (EPGView) pager.getChildAt(i).findViewById(R.id.epg_table);
            }
        }
        // null when the current page is not laid out yet.
        return null;
    }

    // draws the grid as the screen does (Robolectric does not draw)
    private static void draw(View view) {
        // The bitmap takes the view's size, so the view must already be laid out; createBitmap
        // rejects a width or height of 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // taps the grid in the row at the minute after the grid's start
    private static void tap(EPGView grid, int row, int minute) {
        // x = picon area + minute × pixels per minute + 1; e.g. with 100 px picons and 4 px per
        // minute, minute 15 lands at 161, just past the boundary.
        float x = grid.getResources().getDimensionPixelSize(R.dimen.e2player_grid_picon_area_width)
                + minute * grid.getResources().getDimensionPixelSize(R.dimen.e2player_grid_dp_per_min) + 1;
        int rowHeight = grid.getResources().getDimensionPixelSize(R.dimen.e2player_grid_row_height);
        // y is the middle of the row, below the header.
        float y = grid.getResources().getDimensionPixelSize(R.dimen.e2player_grid_header_height)
                + row * rowHeight + rowHeight / 2f;
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one spot read as a tap, not a drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(300);
    }

    // the panel's opacity once its fade has run: the panel is shown and hidden by fades only
    private static float shownAlpha(View panel) {
        Animation fade = panel.getAnimation();
        if (fade == null) {
            // Without a fade, visibility alone decides.
            return panel.getVisibility() == View.VISIBLE ? 1f : 0f;
        }
        Transformation end = new Transformation();
        // The first call fixes the fade's start at now; the second, past its duration, gives the
        // final alpha.
        fade.getTransformation(SystemClock.uptimeMillis(), end);
        fade.getTransformation(SystemClock.uptimeMillis() + fade.getDuration() + 1, end);
        return end.getAlpha();
    }

    // the text the panel's progress wheel draws
    private static String wheelText(View panel) {
        View wheel = panel.findViewById(R.id.epg_detail_progress);
        Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private static int icon(View panel, int id) {
        // The resource id the drawable was created from, compared against R.drawable ids such as
        // icon2_play_disabled.
        return shadowOf(((ImageView) panel.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
