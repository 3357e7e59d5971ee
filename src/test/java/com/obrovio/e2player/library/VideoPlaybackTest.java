/*
 * Starts playback from the app's screens against the test receiver and checks it through
 * Robolectric's shadow MediaPlayer. It checks which stream or file URL the player gets for a
 * tapped service, a long-press choice, the transcoder settings, zap-before-stream and the default
 * player preference. It also checks how the process-wide VideoSession, the row highlight and the
 * keep-screen-on flag follow playing, pausing, stopping, Back and failures. Each URL a test plays
 * is first registered through media so the shadow player can prepare it. The create listener set
 * before each test records every player with the receiver's requests at that moment, so a test can
 * check what was asked before a player existed. Settings change by writing the session's Address
 * back through Database.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.player.widget.VideoSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import de.eltalor.gbplayer2.R;

/** Watching from the app's screens: TV tab, long-press menu, Recordings tab, OSD and Back. */
public class VideoPlaybackTest extends ReceiverTestCase {
    /**
     * Row 1 of the first bouquet, the service most tests play.
     */
    private static final String ALPHA_HD = "1:0:19:1002:10:1:C00000:0:0:0:";
    /**
     * Row 0's service, used where a second stream that fails differently is needed.
     */
    private static final String ALPHA = "1:0:1:1001:10:1:C00000:0:0:0:";
    /**
     * Suffix transcoder type 2 adds to the plain stream URL; it is compared as a whole string.
     */
    private static final String TYPE2_PARAMETERS = "?bitrate=400000?width=854?height=480?aspectratio=Auto?interlaced=0";

    // every MediaPlayer the app creates, with what the receiver had been asked when it was created
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Same index as mPlayers: entry i is the receiver's request list at the time player i was
     * created.
     */
    private final List<List<String>> mRequestsAtCreation = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The session is process-wide; a new process starts idle.
        VideoSession.getInstance().stop();
        // The listener runs each time the app creates a MediaPlayer, so mPlayers.size() counts the
        // players made during the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mPlayers.add(shadow);
            mRequestsAtCreation.add(mReceiver.requests());
        });
    }

    @Test
    public void tappedServicePlaysFromTheStreamPortAndIsHighlightedUntilStopped() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        String url = streamUrl(8001);
        media(url, 50);
        ListView list = servicesList(main);

        // Row 1 is Alpha One HD; the session reports loading at once, before the 50 ms preparation
        // lets it play.
        tap(list, 1);
        assertTrue(VideoSession.getInstance().isLoading());
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        // The extra settle lets the list redraw its highlight after playing starts.
        AppHost.settle(200);
        assertEquals(1, mPlayers.size());
        assertEquals(DataSource.toDataSource(url), mPlayers.get(0).getDataSource());
        assertTrue(highlighted(list, 1));
        assertFalse(highlighted(list, 0));
        // Without zap-before-stream the receiver gets no zap request.
        assertFalse(mReceiver.requests().toString(), mReceiver.requests().toString().contains("/web/zap"));

        main.findViewById(R.id.video_stop_button).performClick();
        AppHost.settle(300);
        assertFalse(VideoSession.getInstance().isPlaying());
        // Stopping releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        assertFalse(highlighted(list, 1));
    }

    @Test
    public void longPressMenuAndTranscoderTypeChooseTheStreamUrl() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        Address address = VideoSession.getInstance().getAddress();
        address.setTranscoderEnabled(true);
        new Database(main).updateAddress(address);
        ListView list = servicesList(main);

        // type 1: the transcoder's own port with it, the stream port without
        assertPlays(streamUrl(8002), () -> longPressAndChoose(main, list, 1, R.string.services_play_with_transcoder));
        assertPlays(streamUrl(8001), () -> longPressAndChoose(main, list, 1, R.string.services_play_without_transcoder));

        // type 2: the stream port, with the transcoder's parameters appended
        address.setTranscoderType(2);
        new Database(main).updateAddress(address);
        assertPlays(streamUrl(8001) + TYPE2_PARAMETERS,
                () -> longPressAndChoose(main, list, 1, R.string.services_play_with_transcoder));
        assertPlays(streamUrl(8001), () -> longPressAndChoose(main, list, 1, R.string.services_play_without_transcoder));
        // a tap away from the receiver's Wi-Fi asks for the transcoder
        assertPlays(streamUrl(8001) + TYPE2_PARAMETERS, () -> tap(list, 1));
    }

    @Test
    public void zapBeforeStreamZapsTheReceiverBeforeThePlayerStarts() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        Address address = VideoSession.getInstance().getAddress();
        address.setZapBeforeStream(true);
        new Database(main).updateAddress(address);
        // before marks where this test's requests start in the receiver's log.
        media(streamUrl(8001), 50);
        int before = mReceiver.requests().size();

        tap(servicesList(main), 1);
        // Right after the tap no player exists yet; the player is made only after the zap.
        assertTrue(mPlayers.isEmpty());
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));

        String zap = "/web/zap?sRef=" + URLEncoder.encode(ALPHA_HD, "UTF-8");
        // The requests seen when the first player was created, from before onward, must include
        // the zap for Alpha One HD with its reference URL-encoded, so the zap came first.
        assertTrue(mRequestsAtCreation.get(0).subList(before, mRequestsAtCreation.get(0).size()).contains(zap));
        assertEquals(ALPHA_HD, mReceiver.currentService());
        assertEquals(DataSource.toDataSource(streamUrl(8001)), mPlayers.get(0).getDataSource());
    }

    @Test
    public void defaultPlayerPreferenceChoosesEmbeddedOrExternalPlayer() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        Database db = new Database(main);
        ListView list = servicesList(main);

        // A default player equal to the app's own package plays in the embedded player and starts
        // no activity.
        db.setPreference("default_player", "com.obrovio.e2player");
        assertPlays(streamUrl(8001), () -> tap(list, 1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Any other package is handed the stream URL in an ACTION_VIEW intent.
        db.setPreference("default_player", "org.example.videoplayer");
        tap(list, 1);
        AppHost.settle(300);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.example.videoplayer", intent.getPackage());
        assertEquals(streamUrl(8001), intent.getDataString());
        assertTrue(intent.getType().startsWith("video/"));
        // The player count stays at the one made before, and the session stays idle.
        assertEquals(1, mPlayers.size());
        assertFalse(VideoSession.getInstance().isPlaying() || VideoSession.getInstance().isLoading());
    }

    @Test
    public void movieTappedOnRecordingsTabPlaysFromTheFileUrlFullScreen() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // The file URL carries the recording's path URL-encoded, with spaces as +.
        String url = "http://127.0.0.1:" + mReceiver.port()
                + "/file?file=%2Fmedia%2Fhdd%2Fmovie%2F20240105+2000+-+Alpha+One+-+City+Stories.ts";
        media(url, 50);
        main.getActionBar().setSelectedNavigationItem(3);
        // Item 3 is the Recordings tab, whose list appears once the recordings are loaded.
        assertTrue(AppHost.settleUntil(5000, () -> recordingsList(main) != null));
        ListView movies = recordingsList(main);

        // rowWith gives the adapter position of the visible row showing the title.
        tap(movies, rowWith(movies, "City Stories"));
        Activity full = AppHost.follow(main);
        // follow returns the activity the tap started; if it is not the full-screen one, the
        // message names it.
        assertTrue(String.valueOf(full), full instanceof FullScreenActivity);
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        assertEquals(DataSource.toDataSource(url), mPlayers.get(0).getDataSource());
        assertEquals("City Stories", VideoSession.getInstance().getCurrentMovieItem().getTitle());
    }

    @Test
    public void screenStaysOnOnlyWhilePlaying() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        media(streamUrl(8001), 50);
        // FLAG_KEEP_SCREEN_ON is read from the main window's attributes and is off while idle.
        assertFalse(keepsScreenOn(main));

        tap(servicesList(main), 1);
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        assertTrue(keepsScreenOn(main));

        // The first press pauses and drops the flag; the second resumes and sets it again.
        main.findViewById(R.id.video_play_pause_button).performClick();
        AppHost.settle(200);
        assertFalse(keepsScreenOn(main));
        main.findViewById(R.id.video_play_pause_button).performClick();
        AppHost.settle(200);
        assertTrue(keepsScreenOn(main));
    }

    @Test
    public void backOnTheMainScreenStopsPlayback() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        media(streamUrl(8001), 50);
        tap(servicesList(main), 1);
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));

        // Back on the main screen both stops the session and finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.settle(200);
        assertFalse(VideoSession.getInstance().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        assertTrue(main.isFinishing());
    }

    @Test
    public void streamThatCannotBeOpenedOrFailsEndsIdle() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ListView list = servicesList(main);

        // refused when opened
        ShadowMediaPlayer.addException(DataSource.toDataSource(streamUrl(8001)), new IOException("refused"));
        tap(list, 1);
        AppHost.settle(300);
        // A refused open leaves the session neither loading nor playing, with no row highlighted.
        assertFalse(VideoSession.getInstance().isLoading() || VideoSession.getInstance().isPlaying());
        assertFalse(highlighted(list, 1));

        // a player error once playing
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 50);
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl(8001, ALPHA)), failing);
        tap(list, 0);
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        AppHost.settle(200);
        assertTrue(highlighted(list, 0));
        // The error comes two seconds in, and the ten-second wait leaves room for it.
        assertTrue(AppHost.settleUntil(10000, () -> !VideoSession.getInstance().isPlaying()));
        AppHost.settle(200);
        assertFalse(VideoSession.getInstance().isLoading());
        assertFalse(highlighted(list, 0));
        // After the error the highlight and the keep-screen-on flag are gone as well.
        assertFalse(keepsScreenOn(main));
    }

    @Test
    public void movieTimeRunsOnTheTvTabAroundFullScreenAndTabChanges() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // before playback the track buttons offer nothing
        main.findViewById(R.id.video_language).performClick();
        main.findViewById(R.id.video_subtitle).performClick();
        // Neither button opened a dialog.
        assertNull(AppHost.shownDialog());

        // a movie started while the TV tab shows the idle player, as the recordings list does
        assertTrue(AppHost.settleUntil(5000, () -> Locations.getInstance().getLocations().size() == 2
                && Locations.getInstance().getLocations().get(0).getMovies() != null));
        // The first movie of the first of two locations; its file URL is registered the way the
        // recordings list builds it.
        Movie movie = Locations.getInstance().getLocations().get(0).getMovies().get(0);
        media("http://127.0.0.1:" + mReceiver.port() + "/file?file=" + URLEncoder.encode(movie.getFileName(), "UTF-8"), 50);
        // Playing goes straight through the session, not through a list.
        VideoSession.getInstance().play(movie);
        assertTrue(AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        assertTrue(AppHost.settleUntil(3000, () -> text(main, R.id.video_total_time).equals("30:00")));

        // full screen opens over the tab and closes again: the tab's time goes on
        main.findViewById(R.id.video_full_screen_button).performClick();
        // The switch to full screen is walked through by hand in the order Android uses: the main
        // screen pauses, then the full-screen activity is built from the intent the button started
        // and set up.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ActivityController<FullScreenActivity> full = Robolectric.buildActivity(FullScreenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppHost.settle(300);
        full.get().findViewById(R.id.video_full_screen_button).performClick();
        assertTrue(full.get().isFinishing());
        // Closing follows the same order: the full-screen activity pauses, the main screen
        // resumes, and then the full-screen one stops and is destroyed.
        full.pause();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        full.stop().destroy();
        String shown = text(main, R.id.video_current_time);
        // The current time must change within 3 s of returning, which shows the tab's clock still
        // runs.
        assertTrue(AppHost.settleUntil(3000, () -> !text(main, R.id.video_current_time).equals(shown)));

        // the tab's player made anew after another tab shows the time again
        main.getActionBar().setSelectedNavigationItem(1);
        // After 1500 ms on the other tab and a return, the total time must reappear.
        AppHost.settle(1500);
        main.getActionBar().setSelectedNavigationItem(0);
        assertTrue(AppHost.settleUntil(3000, () -> text(main, R.id.video_total_time).equals("30:00")));
    }

    @Test
    public void fullScreenRecreatedKeepsOnePlayer() throws Exception {
        AppHost.startMain(mReceiver);
        // Built without an intent, then recreated as a configuration change would recreate it.
        ActivityController<FullScreenActivity> full = Robolectric.buildActivity(FullScreenActivity.class).setup();
        full.recreate();
        AppHost.settle(200);
        // Exactly one child in the container means the recreated activity added no second player
        // view.
        assertEquals(1, ((ViewGroup) full.get().findViewById(R.id.video_fragment_container)).getChildCount());
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Registers the URL, runs the action and waits for playing; exactly one new player must exist,
     * with the URL as its data source. The URL is the failure message of each check.
     */
    private void assertPlays(String url, Action action) throws Exception {
        media(url, 50);
        int created = mPlayers.size();
        action.run();
        assertTrue(url, AppHost.settleUntil(5000, () -> VideoSession.getInstance().isPlaying()));
        assertEquals(url, created + 1, mPlayers.size());
        assertEquals(url, DataSource.toDataSource(url), mPlayers.get(created).getDataSource());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Registers a one-hour (3600000 ms) stream for the URL, which the shadow player prepares in
     * the given milliseconds.
     */
    private static void media(String url, int preparationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(3600000, preparationMillis));
    }

    /** The stream URL of Alpha One HD on the given port, as the address's transcoder gives it. */
    private static String streamUrl(int port) throws Exception {
        return streamUrl(port, ALPHA_HD);
    }

    private static String streamUrl(int port, String reference) throws Exception {
        return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(reference, "UTF-8");
    }

    /** The TV tab's list of the first bouquet, Favourites (TV): Alpha One, Alpha One HD, ... */
    private static ListView servicesList(Activity activity) {
        // Several services lists can exist at once on the pager's pages; the one with a visible
        // Alpha One HD row belongs to the first bouquet.
        return find(activity.getWindow().getDecorView(), R.id.services_list_view, "Alpha One HD");
    }

    private static ListView recordingsList(Activity activity) {
        return find(activity.getWindow().getDecorView(), R.id.recordings_list_view, "City Stories");
    }

    private static ListView find(View view, int id, String text) {
        // Depth-first: returns the first ListView with the id and a visible row showing the text,
        // or null.
        if (view.getId() == id && view instanceof ListView && rowWith((ListView) view, text) >= 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                // Child i sits at adapter position first visible + i; the method returns -1 when
                // no visible row shows the text.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // Null when the position is scrolled out of view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // Clicks with the adapter's id for the position, as a real tap would pass.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static void longPressAndChoose(Activity activity, ListView list, int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
        AppHost.settle(200);
        // The dialog's list has no id, so it is found by View.NO_ID and by a row showing the
        // option's label.
        ListView menu = find(AppHost.shownDialog().getWindow().getDecorView(), View.NO_ID,
                activity.getString(item));
        tap(menu, rowWith(menu, activity.getString(item)));
    }

    private static boolean highlighted(ListView list, int position) {
        Drawable background = row(list, position).getBackground();
        // Highlighted means a ColorDrawable background in the service-selected colour; any other
        // background counts as not highlighted.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor()
                == list.getResources().getColor(R.color.e2player_service_selected, null);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
