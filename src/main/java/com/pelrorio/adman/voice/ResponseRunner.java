/*
 * Carries out the values of a voice response one after another. The list-driven run copies the
 * values, and a Runnable that refers to itself removes the head and runs it, passing itself as the
 * completion callback. Each value therefore starts only after the previous one reports done, and
 * the caller's callback runs once the list is empty. Immediate actions hand the continuation to a
 * new thread, while audio and media steps continue only when their player stops or fails. The
 * latest player is kept in a field so pause, resume and skip can control the step in progress.
 */
package com.pelrorio.adman.voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTTrackingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponseRunner {

    private static final String TAG = ResponseRunner.class.getSimpleName();
    private VASTSelector selector;
    /**
     * Player of the current audio step; it is cleared on STOPPED or ERROR, so the controls return
     * false between steps.
     */
    private AudioPlayer player;

    /**
     * The continuation runs on a new thread rather than inline, so the next value is not started
     * from inside the current action's call.
     */
    private void asyncCallback(final Runnable callback) {
        new Thread(callback).start();
    }

    public ResponseRunner(final VASTSelector selector) {
        this.selector = selector;
    }

    public void run(final Context context, final VoiceEvent event, final Runnable callback) {
        final VoiceResponse response = event.getResponse();

        // With no values, the callback runs at once on the calling thread.
        if (response.values.length > 0) {
            final List<VoiceResponse.Value> values = new ArrayList<>(Arrays.asList(response.values));
            final Runnable current = new Runnable() {
                @Override
                public void run() {
                    if (values.size() > 0) {
                        // Passing this makes the next value's completion re-enter this check; for
                        // three values there are three removals and then the callback.
                        ResponseRunner.this.run(context, values.remove(0), response.action, event.getSender(), this);
                    } else {
                        callback.run();
                    }
                }
            };

            current.run();
        } else {
            callback.run();
        }
    }

    private void play(final Context context, final String file, final Runnable callback) {
        this.player = new AudioPlayer(context, file, true);

        this.player.setStateListener(new AudioPlayer.StateListener() {
            @Override
            public void onStateChange(final AudioPlayer.State state) {
                Log.d("TEST", "onStateChange: " + state.name());
                // Only STOPPED and ERROR end the step; other states are logged and ignored, so the
                // chain waits while the audio plays or is paused.
                switch (state) {
                    case STOPPED:
                    case ERROR:
                        player = null;
                        callback.run();
                        break;
                }
            }
        });
    }

    /**
     * The action and type are used only to match tracking event names; every case ends by invoking
     * the callback exactly once, directly or through the player.
     */
    public void run(final Context context, final VoiceResponse.Value value, final String action, final String type, final Runnable callback) {
        Log.d(TAG, "Run: " + value.type + " (" + value.value + ")");

        try {
            switch (value.type) {
                case "link":
                    ActionUtil.openUrl(context, ((VoiceResponse.TextValue) value).value);
                    asyncCallback(callback);
                    break;

                case "phone":
                    ActionUtil.callByPhone(context, ((VoiceResponse.TextValue) value).value);
                    asyncCallback(callback);
                    break;

                case "phone+text":
                    final Intent sms = new Intent(Intent.ACTION_VIEW);
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) {
                        sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The text is split on a pipe: "123|Hi" gives the URI sms:123 with body Hi,
                    // while text without a pipe sets only the number.
                    final String[] data = ((VoiceResponse.TextValue) value).value.split("\\|");
                    sms.setData(Uri.parse("sms:" + data[0]));
                    if (data.length > 1) {
                        sms.putExtra("sms_body", data[1]);
                    }

                    context.startActivity(sms);
                    asyncCallback(callback);
                    break;

                case "audio":
                    play(context, ((VoiceResponse.TextValue) value).value, callback);
                    break;

                case "media":
                    final VoiceResponse.MediaValue header = (VoiceResponse.MediaValue) value;
                    final VASTMedia media = selector.selectMedia(header.value);
                    // When the selector finds no matching media, the step is skipped and the chain
                    // continues.
                    if (media != null) {
                        play(context, media.url, callback);
                    } else {
                        asyncCallback(callback);
                    }
                    break;

                case "tracking_events":
                    final VoiceResponse.TrackingValue tracking = (VoiceResponse.TrackingValue) value;
                    for (final VASTTrackingEvent event : tracking.value) {
                        // With action "positive" and type "x", events named response_positive and
                        // response_positive_x are sent; with a null type only response_positive
                        // matches.
                        if (event.event.equals("response_" + action) || (type != null && event.event.equals("response_" + action + "_" + type))) {
                            VASTDispatcher.send(event.url);
                        }
                    }
                    asyncCallback(callback);
                    break;

                case "repeat":
                    asyncCallback(callback);
                    break;

                default:
                    asyncCallback(callback);
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Log.d(ResponseRunner.TAG, "Run failed", e);

            asyncCallback(callback);
        }
    }

    public boolean pause() {
        if (player != null && player.getState() == AudioPlayer.State.PLAYING) {
            player.pause();
            return true;
        }
        return false;
    }

    public boolean resume() {
        if (player != null && player.getState() == AudioPlayer.State.PAUSED) {
            player.resume();
            return true;
        }
        return false;
    }

    public boolean skip() {
        // Skip acts only on a playing player, not a paused one.
        if (player != null && player.getState() == AudioPlayer.State.PLAYING) {
            player.stop();
            return true;
        }
        return false;
    }

}
