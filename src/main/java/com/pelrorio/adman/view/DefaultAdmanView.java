/*
 * Draws the ad over the activity in response to dispatched events. bind registers the view for
 * Adman, player and voice events; unbind removes the registrations and closes the overlay. Adman
 * STARTED inflates the ad layout, whose banner and play, pause and close buttons call back into
 * Adman. Player events toggle play/pause, update the seconds left and reveal close. Voice START
 * swaps in the voice layout, and STOP hides its listening views. A single overlay is shared: it is
 * created on first show, has its children replaced on each later show, and is removed when the ad
 * ends.
 */
package com.pelrorio.adman.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.adman.voice.VoiceResponse;

/**
 * The ad's overlay over the activity's content: the banner, play/pause, the seconds left and, once
 * the player allows it, a close button that skips; during a voice answer, the mic sign, a progress
 * bar and yes/no buttons. Events come from any thread, so every view change runs on the
 * activity's UI thread, and the views are only touched there.
 */
public class DefaultAdmanView implements IAdmanView, AdmanEvent.Listener, PlayerEvent.Listener, VoiceEvent.Listener {

    private final Activity activity;
    private IAdman adman;
    private ViewGroup overlay;

    public DefaultAdmanView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getId() {
        return "view";
    }

    @Override
    public void bind(IAdman adman) {
        this.adman = adman;
        adman.getDispatcher().addListener(AdmanEvent.TYPE, this);
        adman.getDispatcher().addListener(PlayerEvent.TYPE, this);
        adman.getDispatcher().addListener(VoiceEvent.TYPE, this);
    }

    @Override
    public void unbind() {
        adman.getDispatcher().removeListener(AdmanEvent.TYPE, this);
        adman.getDispatcher().removeListener(PlayerEvent.TYPE, this);
        adman.getDispatcher().removeListener(VoiceEvent.TYPE, this);
        close();
    }

    @Override
    public void close() {
        // Removal is posted, so it runs after any view change already queued. Clearing overlay
        // means a second close finds nothing to remove.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                    overlay = null;
                }
            }
        });
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // Other types, such as PREPARE or READY, leave the view as it is.
        switch (event.getType()) {
            case STARTED:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
                close();
                break;
        }
    }

    /**
     * The left time is read here, on the player's thread, while the player is surely there.
     */
    @Override
    public void onPlayerEvent(final PlayerEvent event) {
        // Integer division truncates: a duration of 30000 ms and a position of 12500 ms give 17500
        // / 1000 = 17 seconds. Other event types never touch the player and carry 0.
        final int left = event.getType() == PlayerEvent.Type.PROGRESS
                ? (adman.getPlayer().getDuration() - adman.getPlayer().getPosition()) / 1000 : 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Player events that arrive before STARTED or after close find no overlay and are
                // dropped.
                if (overlay == null) {
                    return;
                }
                switch (event.getType()) {
                    case PLAYING:
                    case PLAY:
                        setVisible(R.id.adman_play, false);
                        setVisible(R.id.adman_pause, true);
                        break;
                    case PAUSE:
                        setVisible(R.id.adman_play, true);
                        setVisible(R.id.adman_pause, false);
                        break;
                    case PROGRESS:
                        TextView text = overlay.findViewById(R.id.adman_left);
                        if (text != null) {
                            text.setText(String.valueOf(left));
                        }
                        break;
                    // SKIPPABLE and CLOSEABLE reveal the same close button, and a tap on it calls
                    // skip.
                    case SKIPPABLE:
                    case CLOSEABLE:
                        setVisible(R.id.adman_close, true);
                        break;
                }
            }
        });
    }

    @Override
    public void onVoiceEvent(final VoiceEvent event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike player events, START needs no existing overlay, because show creates one
                // if the ad layout was never drawn.
                switch (event.getType()) {
                    case START:
                        showVoice();
                        break;
                    case STOP:
                        // STOP keeps the voice layout and only hides the listening views. The
                        // overlay goes away with the ad's end event.
                        if (overlay != null) {
                            setVisible(R.id.adman_mic_active, false);
                            setVisible(R.id.adman_response_container, false);
                        }
                        break;
                }
            }
        });
    }

    private void showAd() {
        // The orientation is read once per show, so a later rotation does not swap the layout.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        show(landscape ? R.layout.adman_landscape : R.layout.adman_portrait);
        adman.showBanner((ViewGroup) overlay.findViewById(R.id.adman_banner));
        // Both ad layouts must contain play, pause and close, since their listeners are set
        // without a null check. setVisible, by contrast, tolerates missing views.
        overlay.findViewById(R.id.adman_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adman.play();
            }
        });
        overlay.findViewById(R.id.adman_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adman.pause();
            }
        });
        overlay.findViewById(R.id.adman_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adman.skip();
            }
        });
    }

    private void showVoice() {
        show(R.layout.adman_voice_portrait);
        ProgressBar progress = overlay.findViewById(R.id.adman_voice_progress);
        // The bar fills from 0 to its max over the progress_duration resource. It runs on its own
        // clock and is not tied to the progress of the search.
        ObjectAnimator animator = ObjectAnimator.ofInt(progress, "progress", 0, progress.getMax());
        animator.setDuration(activity.getResources().getInteger(R.integer.progress_duration));
        animator.start();
        answerOnClick(R.id.adman_response_positive, "positive");
        answerOnClick(R.id.adman_response_negative, "negative");
    }

    /**
     * A tap answers with the current voice ad's response of that action.
     */
    private void answerOnClick(int id, final String action) {
        overlay.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Responses are looked up at tap time, so a tap answers for whichever voice ad is
                // current then. The first response with that action wins; if none has it, the tap
                // does nothing.
                for (VoiceResponse response : ((AdmanVoice) adman.getModule("voice")).getResponses()) {
                    if (response.action.equals(action)) {
                        // The sender "button" tells listeners the answer came from a tap.
                        // AdmanVoice handles any RESPONSE by stopping the search and running the
                        // response.
                        adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.RESPONSE, "button", response));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Adds the overlay to the activity's content if it is not there yet and puts the layout in it.
     */
    private void show(int layout) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The overlay is added to android.R.id.content only once. Later shows keep it in place and
        // swap only its children, so the voice layout replaces the ad layout.
        if (overlay == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // With the parent passed and attachToRoot false, the overlay gets content's layout
            // params but is added explicitly on the next line.
            overlay = (ViewGroup) inflater.inflate(R.layout.adman_overlay, content, false);
            content.addView(overlay);
        }
        overlay.removeAllViews();
        inflater.inflate(layout, overlay);
    }

    private void setVisible(int id, boolean visible) {
        View view = overlay.findViewById(id);
        if (view != null) {
            // GONE, unlike INVISIBLE, also frees the view's space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
