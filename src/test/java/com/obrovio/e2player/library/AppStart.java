package com.obrovio.e2player.library;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import receiver.Receiver;

/**
 * Starts the app in its host (not a test: Surefire's default run leaves it out). Run with
 * -Dtest=AppStart; -Dreceiver=HOST:PORT stores that receiver's address first, as after an earlier
 * setup, and -Dreceiver=stand-in starts the stand-in receiver of stubs/ on 127.0.0.1 and stores
 * its address. Without it, the first-run wizard shows. Prints what the screen shows and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String target = System.getProperty("receiver", "");
        Receiver standIn = null;
        if (target.equals("stand-in")) {
            standIn = Receiver.start("127.0.0.1", 0, null, null);
            target = "127.0.0.1:" + standIn.port();
        }
        if (!target.isEmpty()) {
            int colon = target.lastIndexOf(':');
            AppHost.storeAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        }
        try {
            Activity activity = AppHost.launch(Long.getLong("settle", 8000));
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Shows: " + AppHost.visibleTexts(screen));
            Dialog dialog = AppHost.shownDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + AppHost.visibleTexts(dialog.getWindow().getDecorView()));
            }
            File png = new File("target/app-start.png");
            AppHost.screenshot(screen, png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            if (standIn != null) {
                standIn.stop();
            }
        }
    }
}
