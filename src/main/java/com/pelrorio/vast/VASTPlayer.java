/*
 * Plays a VAST media file through AudioPlayer and turns state changes and progress ticks into
 * tracking calls on a VASTDispatcher. READY to PLAYING sends impression and start, PLAYING to
 * PAUSED sends pause, PAUSED to PLAYING sends resume, and any move to ERROR sends error. A
 * completion that no error preceded sends complete. Each tick reports every whole second and
 * percent passed since the previous tick. Dispatch starts enabled only when a dispatcher is given.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;

public class VASTPlayer extends AudioPlayer {

    protected final VASTMedia media;
    protected final VASTDispatcher dispatcher;

    /**
     * The last reported second and percent. Both start at 0, so the first tick reports from 1
     * upward.
     */
    private int position;
    private int positionPercent;
    private boolean dispatchEnabled;

    public VASTPlayer(Context context, VASTMedia media, VASTDispatcher dispatcher, boolean autoplay) {
        super(context, media.url, autoplay);
        this.media = media;
        this.dispatcher = dispatcher;
        this.position = 0;
        this.positionPercent = 0;
        this.dispatchEnabled = dispatcher != null;
    }

    public boolean isDispatchEnabled() {
        return dispatchEnabled;
    }

    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }

    @Override
    protected void onChangeState(State oldState, State newState) {
        super.onChangeState(oldState, newState);
        if (dispatchEnabled) {
            if (oldState == State.READY && newState == State.PLAYING) {
                dispatcher.dispatch(VASTEvent.impression);
                dispatcher.dispatch(VASTEvent.start);
            }

            if (oldState == State.PLAYING && newState == State.PAUSED) {
                dispatcher.dispatch(VASTEvent.pause);
            }

            if (oldState == State.PAUSED && newState == State.PLAYING) {
                dispatcher.dispatch(VASTEvent.resume);
            }

            // An error is then followed by onCompletion, which MediaPlayer calls after onError
            // returns false; complete is not dispatched then.
            if (newState == State.ERROR) {
                dispatcher.dispatch(VASTEvent.error);
            }
        }
    }

    @Override
    protected void onChangeProgress(int milliseconds, int duration) {
        super.onChangeProgress(milliseconds, duration);
        // Integer division truncates, so 2999 ms gives second 2. The percent uses float division,
        // so 4500 of 18000 ms gives 25.
        int second = Math.round(mediaPlayer.getCurrentPosition() / 1000);
        int percent = Math.round(mediaPlayer.getCurrentPosition() / (mediaPlayer.getDuration() * 1.0f) * 100);

        if (dispatchEnabled) {
            // Fire every second and percent step passed since the last update
            for (int sec = position; (++sec) <= second; ) {
                dispatcher.onProgress(sec);
            }
            for (int p = positionPercent; (++p) <= percent; ) {
                dispatcher.onProgressPercent(p);
            }
        }

        // Updated even while dispatch is off, so turning it back on does not replay a backlog.
        position = second;
        positionPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Read before super.onCompletion, which changes the state to STOPPED.
        boolean failed = getState() == State.ERROR;
        super.onCompletion(mp);
        if (dispatchEnabled && !failed) {
            dispatcher.dispatch(VASTEvent.complete);
        }
    }
}
