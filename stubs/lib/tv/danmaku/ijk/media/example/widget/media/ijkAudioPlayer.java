// Stand-in for the ijkAudioPlayer helper of ijkplayer's sample app (ijkplayer is served by no
// registry here): one shared audio player that hands the work on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ijkAudioPlayer implements IMediaPlayer {
    private static ijkAudioPlayer instance;
    private Context context;
    private MediaPlayer player;
    private boolean prepared;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnCompletionListener completionListener;

    public static synchronized ijkAudioPlayer getInstance() {
        if (instance == null) {
            instance = new ijkAudioPlayer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Drops the track that was playing, loads the one at url and starts it once it is prepared.
     */
    public void setAuidoPath(String url) {
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
        });
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) completionListener.onCompletion(this);
        });
        player.setOnErrorListener((mp, what, extra) ->
                errorListener != null && errorListener.onError(this, what, extra));
        try {
            player.setDataSource(context, Uri.parse(url));
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("ijkAudioPlayer", "cannot open " + url, e);
            if (errorListener != null) errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void play() {
        if (prepared) player.start();
    }

    public void pause() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(long ms) {
        if (prepared) player.seekTo((int) ms);
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }
}
