/*
 * Runs an ad engine with a voice module bound inside an Android service and tracks a three-state
 * demo lifecycle, shown in a foreground notification and reported to one bound listener. Start,
 * stop and pause arrive either as intent actions through onStartCommand or as direct calls through
 * LocalBinder. Ad events feed back into that state: an empty, failed or skipped ad pauses the
 * demo, and a completed ad starts the next one while the demo is running. Voice events update the
 * notification status; an intent response pauses, and a transcript containing "cancel" before any
 * non-repeat response stops.
 */
package com.pelrorio.adman.voice.demo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.adman.voice.demo.view.StatusView;

public class DemoService extends Service implements AdmanEvent.Listener, VoiceEvent.Listener {
	private static final String TAG = DemoService.class.getSimpleName();
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String PAUSE = "pause";

	protected final LocalBinder binder = new LocalBinder();

	/**
	 * Built once in onCreate and reused for every start; each start refreshes its request from the
	 * current config.
	 */
	private IAdman adman;
	private DemoState state;
	private Listener listener;
	private Config config;
	private DemoNotification notification;
	/**
	 * Reset when an ad is prepared and set by a non-repeat voice response, so the "cancel" check
	 * in UPDATE only applies before the listener has answered the current ad.
	 */
	private boolean responded;

	public IAdman getAdman() {
		return adman;
	}

	public DemoState getState() {
		return state;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Clearing the listener stops state callbacks into a client that has gone; returning false
		// means onRebind is not called for later binds.
		setListener(null);
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		// Config must be assigned before buildAdman, which reads it to build the initial request.
		this.config = Config.DEFAULT;
		this.state = DemoState.STOPPED;

		adman = buildAdman();
		adman.getDispatcher().addListener(AdmanEvent.TYPE, this);
		adman.getDispatcher().addListener(VoiceEvent.TYPE, this);

		notification = new DemoNotification(getApplicationContext(), 1);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers no intent.
		switch (intent != null ? intent.getAction() : "") {
			case START:
				start();
				break;
			case STOP:
				stop();
				break;
			case PAUSE:
				pause();
				break;
		}
		// Sticky, so the system recreates the service after a kill; the recreated call has no
		// intent and matches no case.
		return START_STICKY;
	}

	private void changeDemoState(DemoState state) {
		// Repeated transitions, such as a skip during pause that also reports SKIPPED, cause no
		// second listener call or notification update.
		if (this.state == state) {
			return;
		}

		this.state = state;

		if (this.listener != null) {
			this.listener.onDemoStateChange(state);
		}

		notification.setDemoState(state);
	}

	public void start() {
		changeDemoState(DemoState.RUNNING);

		// Reapplies the config here so a config passed to setConfig after creation takes effect on
		// the next start.
		adman.updateRequest(config.getBuilder(), true);
		adman.start();

		notification.setStatus(StatusView.Status.NONE);
		// Promotes the service to foreground only while running; stop removes the notification
		// with stopForeground(true).
		startForeground(notification.id, notification.notification);
	}

	public void stop() {
		changeDemoState(DemoState.STOPPED);

		adman.skip();

		stopForeground(true);
	}

	public void pause() {
		adman.skip();
		changeDemoState(DemoState.PAUSED);
	}

	private IAdman buildAdman() {
		IAdman adman = new Adman(this, config.buildRequest());
		adman.bindModule(new AdmanVoice(this));

		return adman;
	}

	@Override
	public void onAdmanEvent(AdmanEvent event) {
		Log.d(TAG, "onAdmanEvent: " + event.getType().name());
		switch (event.getType()) {
			case PREPARE:
				responded = false;
				break;
			case NONE:
			case FAILED:
			case SKIPPED:
				// Each of these outcomes ends playback, so the demo waits in PAUSED rather than
				// requesting another ad.
				changeDemoState(DemoState.PAUSED);
				break;
			case COMPLETED:
				// Chains ads only while RUNNING, so a stop or pause ends the loop at the next
				// completion.
				if (this.state == DemoState.RUNNING) {
					adman.start();
				}
				break;
		}
	}

	@Override
	public void onVoiceEvent(VoiceEvent event) {
		switch (event.getType()) {
			case RESPONSE:
				if (!event.getResponse().isRepeat()) {
					responded = true;
				}

				if (event.getResponse().isIntent()) {
					// An intent response pauses the demo through the same path as a PAUSE action,
					// skipping the current ad.
					pause();
				}

				if (!Utils.isPublic()) {
					notification.showResponse(event.getResponse());
				}
				break;

			case FAIL:
				notification.setStatus(StatusView.Status.ERROR);
				break;

			case STOP:
				notification.setStatus(StatusView.Status.NONE);
				break;

			case START:
				notification.setStatus(StatusView.Status.BUSY);
				break;

			case UPDATE:
				notification.setStatus(StatusView.Status.OK);

				// An empty transcript is ignored; any partial transcript containing the word
				// "cancel" stops the whole demo.
				if (!responded && event.getTranscript().length() > 0) {
					if (event.getTranscript().contains("cancel")) {
						stop();
					}
				}
				break;
		}
	}

	public class LocalBinder extends Binder {
		public DemoService getService() {
			return DemoService.this;
		}
	}

	public interface Listener {
		void onDemoStateChange(DemoState state);
	}

}
