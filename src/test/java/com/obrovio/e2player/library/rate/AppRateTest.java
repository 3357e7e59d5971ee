/*
 * Moves the rating prompt through days and launches on Robolectric's clock. launch configures
 * AppRate as one app start does (seven install days, five launches, a one-day remind interval),
 * asks it to show the prompt and returns the dialog if one appeared. press clicks a button and
 * checks that the dialog closed, and pass moves the clock on. mClicks records the buttons reported
 * to the click listener.
 */
package com.obrovio.e2player.library.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obrovio.e2player.library.AboutActivity;
import com.obrovio.e2player.library.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.eltalor.gbplayer2.R;

/**
 * The rating prompt as MainActivity.checkRate configures it. AppRate's package is instrumented so
 * that its System.currentTimeMillis reads Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obrovio.e2player.library.rate")
public class AppRateTest {
    private Activity mActivity;
    private final List<Integer> mClicks = new ArrayList<Integer>();

    @Before
    public void openActivity() {
        // A set-up activity gives the dialog a window to show in.
        mActivity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** One launch as MainActivity.checkRate makes it; returns the prompt when it shows. */
    private AlertDialog launch() {
        // Each call configures and monitors anew, so every launch() counts as one more launch.
        AppRate.with(mActivity)
                .setInstallDays(7)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowNeutralButton(true)
                .setDebug(false)
                .setOnClickButtonListener(which -> mClicks.add(which))
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(mActivity);
        // Idling the main looper runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) AppHost.shownDialog();
        if (dialog != null) {
            List<String> texts = AppHost.visibleTexts(dialog.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(mActivity.getString(R.string.rate_title)));
        }
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppHost.shownDialog());
    }

    private static void pass(Duration time) {
        ShadowSystemClock.advanceBy(time);
    }

    @Test
    public void promptWaitsForSevenDaysAfterTheFirstLaunch() {
        // Launch one at time zero, launches two to four at six days, launch five at six days and
        // 23 hours: too early, although five launches are reached; one more hour makes seven days,
        // so launch six shows the prompt.
        assertNull(launch());
        pass(Duration.ofDays(6));
        for (int i = 2; i <= 4; i++) {
            assertNull(launch());
        }
        pass(Duration.ofHours(23));
        assertNull(launch());
        pass(Duration.ofHours(1));
        assertNotNull(launch());
    }

    @Test
    public void promptWaitsForFiveLaunchesComesBackAfterLaterAndNeverAfterNoThanks() {
        // Seven days pass at once, so the fifth launch meets both conditions.
        assertNull(launch());
        pass(Duration.ofDays(7));
        for (int i = 2; i <= 4; i++) {
            assertNull(launch());
        }
        // Neutral is the remind-later answer: the prompt is held back right after it and again
        // after 23 hours, and shows once a full day has passed.
        press(launch(), DialogInterface.BUTTON_NEUTRAL);

        assertNull(launch());
        pass(Duration.ofHours(23));
        assertNull(launch());
        pass(Duration.ofHours(1));
        // Negative is no thanks: the prompt stays away even thirty days later.
        press(launch(), DialogInterface.BUTTON_NEGATIVE);

        pass(Duration.ofDays(30));
        assertNull(launch());
        // The listener saw exactly the two presses, in order.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE), mClicks);
    }
}
