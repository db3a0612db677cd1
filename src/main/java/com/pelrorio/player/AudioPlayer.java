/*
 * Wraps an Android MediaPlayer that streams one URL, tracks its lifecycle in a State value and
 * reports state, progress and completion to optional listeners. The constructor configures the
 * player and starts a thread that sets the data source and calls prepareAsync. MediaPlayer then
 * calls onPrepared, onCompletion or onError, and those move the state. play, pause, stop and
 * rewind act only in states that allow them, and every transition goes through changeState, which
 * calls the onChangeState hook while the old state is still stored. While playing, a Handler
 * reposts a progress update every second. dispose must come last, because it releases mediaPlayer
 * and sets it to null, and getPosition, getDuration and setVolume use that field without a check.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static final boolean customPrepare = true;

    protected MediaPlayer mediaPlayer;
    protected Context context;
    private int streamType;
    private int audioFocusGain;

    private String url;
    private boolean autoplay;
    private State state;

    private float volume;

    /**
     * Uses the notification stream with transient, may-duck focus and waits for play().
     * playNotification below differs only in starting as soon as it is prepared.
     */
    public static AudioPlayer createNotification(Context context, String mp3) {
        return new AudioPlayer(context, mp3, false, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static AudioPlayer playNotification(Context context, String mp3) {
        return new AudioPlayer(context, mp3, true, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public AudioPlayer(Context context, String mp3, boolean autoplay) {
        this(context, mp3, autoplay, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * state stays null until the background prepare sets PREPARE, and play does nothing before
     * READY. Volume starts at full, 1.0 on both channels.
     */
    public AudioPlayer(Context context, String mp3, boolean autoplay, int streamType, int audioFocusGain) {
        this.context = context;
        this.url = mp3;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.audioFocusGain = audioFocusGain;
        this.state = null;
        this.volume = 1.0f;

        this.mediaPlayer = new MediaPlayer();
        if (mediaPlayer == null) {
            changeState(State.ERROR);
        } else {
            this.mediaPlayer.setAudioStreamType(streamType);
            this.mediaPlayer.setVolume(volume, volume);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
        }

        // Data source is set and prepared off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on the new thread. prepare and dispose are both synchronized, so they
                // never interleave.
                prepare();
            }
        }).start();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public AudioPlayer.State getState() {
        return state;
    }

    /**
     * Current playback position in milliseconds, as MediaPlayer reports it.
     */
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public interface StateListener {
        void onStateChange(State state);
    }

    private StateListener stateListener;

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public interface ProgressListener {
        void onProgressChange(int milliseconds, int duration);
    }

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface CompleteListener {
        void onComplete();
    }

    private CompleteListener completeListener;

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * The same value goes to the left and right channels, and MediaPlayer expects it in the range
     * 0.0 to 1.0.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        this.mediaPlayer.setVolume(volume, volume);
    }

    public void play() {
        // A stopped MediaPlayer would need preparing again, which this class never does, so
        // STOPPED cannot restart. PLAYING and a null state also fall through and do nothing.
        if (state == State.PREPARE || state == State.STOPPED || state == State.ERROR) {
            return;
        }
        if (state == State.PAUSED || state == State.READY) {
            mediaPlayer.start();
            changeState(State.PLAYING);
        }
    }

    public void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    public void resume() {
        play();
    }

    /**
     * The seek does not change state, so a playing track keeps playing from the start.
     */
    public void rewind() {
        if (state == State.PLAYING || state == State.PAUSED) {
            mediaPlayer.seekTo(0);
        }
    }

    public void stop() {
        if (state == State.PLAYING || state == State.PAUSED) {
            mediaPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    /**
     * stop runs first, so listeners still receive STOPPED before they are cleared. reset and
     * release then free the native player. Any pending progress callback finds mediaPlayer null on
     * its next run and ends its chain.
     */
    public synchronized void dispose() {
        stop();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        stateListener = null;
        progressListener = null;
        completeListener = null;
    }

    /**
     * Setting the same state twice is ignored, so listeners never see duplicate transitions.
     * onChangeState runs before the field changes, so hooks get both the old and the new value.
     */
    protected void changeState(State newState) {
        if (state == newState) {
            return;
        }
        onChangeState(state, newState);
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChange(newState);
        }
    }

    /**
     * setDataSource can throw IOException, which moves the state to ERROR. prepareAsync returns at
     * once, and onPrepared or onError follows later.
     */
    private synchronized void prepare() {
        Log.d(TAG, "prepare");
        // dispose() may have run first, on the thread that built this player.
        if (mediaPlayer == null) {
            return;
        }
        changeState(State.PREPARE);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * Each run posts the next one 1000 ms later only while isPlaying, so the chain stops by itself
     * after pause, stop or completion. Progress is reported after the next run is posted.
     */
    private void startPlayProgressUpdater() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            Runnable update = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };

            if (handler == null) {
                // The no-argument Handler binds to the Looper of the thread making this first
                // call, and it throws if that thread has none.
                handler = new Handler();
            }
            handler.postDelayed(update, 1000);

            onChangeProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            if (progressListener != null) {
                progressListener.onProgressChange(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
        }

    }

    private Handler handler;

    /**
     * Subclass hook for transitions. Here only a move into PLAYING matters: it restarts the
     * one-second progress chain.
     */
    protected void onChangeState(State oldState, State newState) {
        switch (newState) {
            case PLAYING:
                // A chain left from before a quick pause would run beside the new one.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                startPlayProgressUpdater();
                break;
        }
    }

    /**
     * Subclass hook, called once per progress tick with the position and duration in milliseconds.
     */
    protected void onChangeProgress(int milliseconds, int duration) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With autoplay, play() runs straight after READY, so listeners see READY and then
        // PLAYING.
        changeState(State.READY);
        if (autoplay) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, and the state moves on to STOPPED.
        changeState(State.ERROR);
        return false;
    }

    public enum State {PREPARE, READY, STOPPED, PLAYING, PAUSED, ERROR}
}
