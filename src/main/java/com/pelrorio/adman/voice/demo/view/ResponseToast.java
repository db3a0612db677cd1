/*
 * Overlay view that shows one recognized action and its keywords, then fades itself out. show
 * fills the texts on the UI thread and arms a 3000 ms hide; a new show cancels the pending hide so
 * older timeouts cannot hide newer content. The delayed hide fires on a Timer thread shared by all
 * instances, so hide posts its fade back to the view's thread.
 */
package com.pelrorio.adman.voice.demo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrorio.adman.voice.demo.R;

import java.util.Timer;
import java.util.TimerTask;

public class ResponseToast extends LinearLayout {
	private TimerTask hideResponseTask;
	private TextView actionText;
	private TextView keywordsText;
	// One timer thread for every toast the process inflates.
	private static Timer timer;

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
		if (timer == null) timer = new Timer();
	}

	public void hide() {
		post(new Runnable() {
			@Override
			public void run() {
				animate()
					.alpha(0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							setVisibility(GONE);
							// Restores full opacity once hidden, so the next show appears opaque.
							setAlpha(1);
						}
					})
					.start();
			}
		});
	}

	/**
	 * Timeout is in milliseconds; any earlier pending hide is cancelled so only the latest
	 * schedule fires.
	 */
	public void hide(int timeout) {
		if (hideResponseTask != null) {
			hideResponseTask.cancel();
		}

		hideResponseTask = new TimerTask() {
			@Override
			public void run() {
				hide();
			}
		};

		timer.schedule(hideResponseTask, timeout);
	}

	public void show(final String action, final String keywords) {
		if (hideResponseTask != null) {
			hideResponseTask.cancel();
		}

		post(new Runnable() {
			@Override
			public void run() {
				// Stops a fade still in progress before making the view visible again.
				animate().cancel();
				setVisibility(VISIBLE);

				// A null action means no recognized action: the unknown string is shown in red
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
