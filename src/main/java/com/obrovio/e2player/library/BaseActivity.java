/*
 * Base activity that keeps the screen on while video plays. It listens to the shared VideoSession
 * for status changes and sets or clears the window's keep-screen-on flag from isPlaying(). The
 * listener is added in onCreate and removed in onDestroy, so each instance follows playback for
 * its whole life.
 */
package com.obrovio.e2player.library;

import android.os.Bundle;
import android.view.WindowManager;

import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.widget.VideoSession;

public class BaseActivity extends LogoActivity {

    private EventListener mPlayStatusListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            keepScreenAlive(VideoSession.getInstance().isPlaying());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoSession.getInstance().addStatusChangedEventListener(mPlayStatusListener);
        // Applies the current state at once, since the listener only reacts to later changes.
        keepScreenAlive(VideoSession.getInstance().isPlaying());
    }

    @Override
    protected void onDestroy() {
        VideoSession.getInstance().removeStatusChangedEventListener(mPlayStatusListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void keepScreenAlive(final boolean status) {
        // Posting to the UI thread lets callers use this from any thread, because the window flags
        // are changed there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (status) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

}
