/*
 * Shows one recognised voice response as an overlay with an action line and a keywords line, then
 * fades it out after a delay. show() fills in the text on the UI thread and arms a 3000 ms hide.
 * hide(int) keeps at most one pending hide per toast by cancelling the previous task before
 * scheduling on the shared timer. The timer's thread calls hide(), which posts the fade back to
 * the UI thread.
 */
package com.pelrorio.adman.voice.demo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ResponseToast extends LinearLayout {
    private TextView actionText, keywordsText;
    private static Timer timer;
    private TimerTask hideResponseTask;

    public ResponseToast(Context context) {
        super(context);
        init(context);
    }

    public ResponseToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResponseToast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.item_response, this);
        actionText = findViewById(R.id.action);
        keywordsText = findViewById(R.id.keywords);
        // One timer, shared by all toasts, runs every delayed hide.
        if (timer == null) timer = new Timer();
    }

    public void hide() {
        // Posted because hide() is also called from the timer thread, and the fade must start on
        // the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                animate()
                        .alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setVisibility(GONE);
                                // Alpha goes back to 1 once the view is gone, so the next show
                                // appears fully opaque.
                                setAlpha(1);
                            }
                        })
                        .start();
            }
        });
    }

    public void hide(int delay) {
        if (hideResponseTask != null) {
            hideResponseTask.cancel();
        }

        hideResponseTask = new TimerTask() {
            @Override
            public void run() {
                hide();
            }
        };
        timer.schedule(hideResponseTask, delay);
    }

    public void show(final String action, final String keywords) {
        // Cancelled before posting, so a hide armed by an earlier show cannot fire while this
        // update is still queued.
        if (hideResponseTask != null) {
            hideResponseTask.cancel();
        }

        post(new Runnable() {
            @Override
            public void run() {
                // Stops any fade left over from an earlier hide before the view is made visible
                // again.
                animate().cancel();
                setVisibility(VISIBLE);

                // A null action means nothing was matched, so the unknown string is shown in red
                // instead of the action in green.
                if (action != null) {
                    actionText.setText(action);
                    actionText.setTextColor(getResources().getColor(R.color.green));
                } else {
                    actionText.setText(R.string.unknown);
                    actionText.setTextColor(getResources().getColor(R.color.red));
                }
                keywordsText.setText(keywords);

                hide(3000);
            }
        });
    }
}
