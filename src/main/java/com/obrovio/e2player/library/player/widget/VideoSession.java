/*
 * Plays a live service or a recording for the whole process from one lazily created instance. init
 * must run first, because open reads the player preference from the Database and may start another
 * app through the stored context. play stores the current bouquet, service or movie, gets the URL
 * from ConnectionManager, optionally zaps the receiver first, and calls open, which either hands
 * the URL to an external player or prepares a new MediaPlayer asynchronously. PlayerListener moves
 * the state to playing when prepared and back to idle on completion or error, while VideoView
 * attaches and detaches its surface and remeasures from the video size and aspect mode kept here.
 */
package com.obrovio.e2player.library.player.widget;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * The process-wide playback session. It owns the MediaPlayer, so playback survives the switch
 * between the TV tab and FullScreenActivity; the VideoView on screen lends it its surface.
 * States: idle, loading (preparing), playing and paused; every change is sent to the status
 * listeners.
 */
public class VideoSession {

    /**
     * The only event type sent; the event has no payload, so listeners read isLoading and
     * isPlaying afterwards.
     */
    private static final String STATUS_CHANGED = "statusChanged";
    /**
     * The preference value that means the built-in player, also used when no preference is stored.
     */
    private static final String EMBEDDED_PLAYER = "com.obrovio.e2player";
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    /**
     * Aspect modes in the order the OSD button cycles through: auto, 16:9, 4:3, crop.
     */
    private static final int[] ASPECT_RATIOS = {0, 4, 5, 1};

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VideoSession mInstance = null;

    private final EventDispatcher mDispatcher = new EventDispatcher();
    /**
     * One listener serves each MediaPlayer that open creates.
     */
    private final PlayerListener mPlayerListener = new PlayerListener();
    private Context mContext;
    private Address mAddress;
    /**
     * Null while idle and while an external player is in use.
     */
    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView;
    private int mState = STATE_IDLE;
    /**
     * An index into ASPECT_RATIOS, not the mode itself; index 1, for example, selects mode 4,
     * which VideoView treats as 16:9.
     */
    private int mAspectRatio = 0;
    /**
     * The size last reported by the player; release resets it to 0, and while the height is 0
     * VideoView in auto or crop mode fills its area.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Either the bouquet and service pair or the movie is set, never both; each play method clears
     * the other.
     */
    private Bouquet mCurrentBouquet;
    private Service mCurrentService;
    private Movie mCurrentMovie;

    public static VideoSession getInstance() {
        if (mInstance == null) {
            mInstance = new VideoSession();
        }
        return mInstance;
    }

    /**
     * Must be called before any play, since open uses this context for the Database and
     * startActivity.
     */
    public void init(Context context) {
        mContext = context;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public void addStatusChangedEventListener(EventListener listener) {
        mDispatcher.addListener(STATUS_CHANGED, listener);
    }

    public void removeStatusChangedEventListener(EventListener listener) {
        mDispatcher.removeListener(STATUS_CHANGED, listener);
    }

    public boolean isLoading() {
        return mState == STATE_LOADING;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public Bouquet getCurrentBouquetItem() {
        return mCurrentBouquet;
    }

    public Service getCurrentServiceItem() {
        return mCurrentService;
    }

    public Movie getCurrentMovieItem() {
        return mCurrentMovie;
    }

    public void play(Bouquet bouquet, Service service) {
        play(bouquet, service, ConnectionManager.getInstance().getStreamingURL(service.getReference()));
    }

    public void play(Bouquet bouquet, Service service, boolean useTranscoder) {
        play(bouquet, service,
                ConnectionManager.getInstance().getStreamingURL(service.getReference(), useTranscoder));
    }

    public void play(Movie movie) {
        mCurrentBouquet = null;
        mCurrentService = null;
        mCurrentMovie = movie;
        // Recordings are opened directly, without any zap.
        open(ConnectionManager.getInstance().getMovieStreamingURL(movie.getFileName()));
    }

    private void play(Bouquet bouquet, Service service, final String url) {
        mCurrentBouquet = bouquet;
        mCurrentService = service;
        mCurrentMovie = null;
        // With "zap before stream" the receiver switches first; the zap runnable runs on success
        // and on error alike.
        if (mAddress != null && mAddress.getZapBeforeStream()) {
            // Until the zap finishes, the old playback and state go on, though the current items
            // already name the new service.
            ConnectionManager.getInstance().zap(service, new Runnable() {
                @Override
                public void run() {
                    open(url);
                }
            });
        } else {
            open(url);
        }
    }

    /**
     * Plays the URL in the player chosen in the settings: the embedded one, or another package
     * through an ACTION_VIEW intent.
     */
    private void open(String url) {
        // Releasing first ensures only one MediaPlayer exists and clears the old video size.
        release();
        String player = new Database(mContext).getPreference("default_player", EMBEDDED_PLAYER);
        if (player != null && !player.equals(EMBEDDED_PLAYER)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.setPackage(player);
            // NEW_TASK is needed when the stored context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // The other app plays the stream, so this session goes idle and tells its listeners.
            setState(STATE_IDLE);
            return;
        }
        // Loading is announced before the player exists, so listeners can show progress during
        // preparation.
        setState(STATE_LOADING);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPlayerListener);
        mMediaPlayer.setOnCompletionListener(mPlayerListener);
        mMediaPlayer.setOnErrorListener(mPlayerListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mPlayerListener);
        // Without a view now, the picture goes to the surface of the next view to call attach.
        if (mVideoView != null) {
            mMediaPlayer.setDisplay(mVideoView.getHolder());
        }
        try {
            mMediaPlayer.setDataSource(url);
            // Returns at once; onPrepared later starts playback and sets the state to playing.
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad URL or a refused source ends the session like a player error.
            release();
            setState(STATE_IDLE);
        }
    }

    public void start() {
        // Only resumes a paused player; calls while loading or idle are ignored.
        if (mState == STATE_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public void stop() {
        // Notifies listeners even when the session was already idle.
        release();
        setState(STATE_IDLE);
    }

    public void seekTo(int ms) {
        // Seeking before preparation is ignored.
        if (isPrepared()) {
            mMediaPlayer.seekTo(ms);
        }
    }

    /**
     * Position in milliseconds, 0 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Index into getAllAspectRatio().
     */
    public int getCurrentAspectRatio() {
        return mAspectRatio;
    }

    public void setCurrentAspectRatio(int index) {
        mAspectRatio = index;
        if (mVideoView != null) {
            // Remeasuring makes VideoView pick up the new aspect mode.
            mVideoView.requestLayout();
        }
    }

    public int[] getAllAspectRatio() {
        return ASPECT_RATIOS;
    }

    /**
     * All of the player's tracks, indexed as selectTrack and getSelectedTrack expect; empty while
     * nothing is prepared.
     */
    public ITrackInfo[] getTrackInfo() {
        if (!isPrepared()) {
            return new ITrackInfo[0];
        }
        // Each wrapper keeps the position of its platform track, so an index here is valid for
        // selectTrack.
        MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
        ITrackInfo[] result = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            final MediaPlayer.TrackInfo track = tracks[i];
            result[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return track.getTrackType();
                }

                @Override
                public String getLanguage() {
                    return track.getLanguage();
                }
            };
        }
        return result;
    }

    public int getSelectedTrack(int type) {
        return isPrepared() ? mMediaPlayer.getSelectedTrack(type) : -1;
    }

    /**
     * Index -1 turns subtitles off.
     */
    public void selectTrack(int index) {
        if (!isPrepared()) {
            return;
        }
        if (index == -1) {
            // Only deselects when a subtitle track is actually selected.
            int subtitle = mMediaPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            if (subtitle >= 0) {
                mMediaPlayer.deselectTrack(subtitle);
            }
        } else {
            mMediaPlayer.selectTrack(index);
        }
    }

    int getVideoWidth() {
        return mVideoWidth;
    }

    int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Called by a VideoView whose surface was created; the picture goes there from now on.
     */
    void attach(VideoView view) {
        mVideoView = view;
        if (mMediaPlayer != null) {
            // Moves a running or preparing player's picture onto the new surface.
            mMediaPlayer.setDisplay(view.getHolder());
        }
        view.requestLayout();
    }

    /**
     * Called by a VideoView whose surface is going away. A newer view may already have taken
     * over (full screen opens before the TV tab's surface is destroyed).
     */
    void detach(VideoView view) {
        // A view that was already replaced leaves the newer view's surface alone.
        if (mVideoView == view) {
            mVideoView = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    }

    private boolean isPrepared() {
        return mState == STATE_PLAYING || mState == STATE_PAUSED;
    }

    private void release() {
        if (mMediaPlayer != null) {
            // Frees the player's native resources; clearing the field lets later calls see that no
            // player exists.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private void setState(int state) {
        // The state is stored before the dispatch, so listeners read the new value; they run on
        // the caller's thread.
        mState = state;
        mDispatcher.dispatchEvent(new SimpleEvent(STATUS_CHANGED));
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation ends, without waiting for the UI.
            mp.start();
            setState(STATE_PLAYING);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of a stream releases the player and returns the session to idle.
            stop();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stop();
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The size is stored before the relayout so onMeasure reads the new ratio.
            mVideoWidth = width;
            mVideoHeight = height;
            if (mVideoView != null) {
                mVideoView.requestLayout();
            }
        }
    }
}
