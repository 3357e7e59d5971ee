/*
 * Taps the Remote tab's image at points given in the image's own 1200-unit width, scaled to the
 * view's laid-out width, and reads back what the local receiver got. A tap is a down event and an
 * up event at the same point. The vibrator shadow shows whether the app gave touch feedback. The
 * second test checks that a point outside every button, or a cancelled gesture, sends nothing and
 * does not vibrate.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;


/** The Remote tab: taps on the remote image send its buttons' commands. */
public class RemoteTest extends ReceiverTestCase {
    /**
     * The remote image view, set by openRemote; touch needs it, so openRemote must run first in
     * each test.
     */
    private View mRemote;

    @Test
    public void tappingButtonsSendsTheirCommandsAndVibrates() throws Exception {
        ShadowVibrator vibrator = openRemote();
        tap(454, 1591); // OK
        // The command arrives asynchronously, so the test waits for it rather than checking at
        // once.
        assertTrue(AppHost.settleUntil(5000, () -> "352".equals(mReceiver.lastCommand())));
        assertEquals(400, vibrator.getMilliseconds());
        tap(449, 552); // 5
        assertTrue(AppHost.settleUntil(5000, () -> "6".equals(mReceiver.lastCommand())));
        assertTrue(mReceiver.requests().contains("/web/remotecontrol?command=6"));
    }

    @Test
    public void touchesBesideButtonsOrCancelledSendNothing() throws Exception {
        ShadowVibrator vibrator = openRemote();
        tap(600, 20); // above the power button
        // The up after a cancel ends a gesture the view has already dropped, so no button fires.
        touch(MotionEvent.ACTION_DOWN, 454, 1591);
        touch(MotionEvent.ACTION_CANCEL, 454, 1591);
        touch(MotionEvent.ACTION_UP, 454, 1591);
        AppHost.settle(1000);
        assertNull(mReceiver.lastCommand());
        assertEquals(0, vibrator.getMilliseconds());
    }

    private ShadowVibrator openRemote() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        main.getActionBar().setSelectedNavigationItem(4);
        AppHost.settle(300);
        mRemote = main.findViewById(R.id.imageView);
        assertTrue(mRemote.getWidth() > 0);
        // Returns the shadow of the app's vibrator, so tests can read the vibration length the app
        // asked for.
        return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
    }

    // a tap at a point of the 1200 units wide remote image
    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, int x, int y) {
        // Example: a 600-pixel-wide view gives scale 0.5, so tap(454, 1591) lands at (227, 795.5).
        // y uses the same factor, which relies on the image keeping its aspect ratio.
        float scale = mRemote.getWidth() / 1200f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * scale, y * scale, 0);
        mRemote.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }
}
