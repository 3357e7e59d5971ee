package tv.danmaku.ijk.media.player.misc;

/**
 * Stand-in for the ijkplayer track info interface, which no registry serves. Only the members
 * VideoFragment uses; the type values equal android.media.MediaPlayer.TrackInfo's.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_SUBTITLE = 4;

    int getTrackType();

    String getLanguage();
}
