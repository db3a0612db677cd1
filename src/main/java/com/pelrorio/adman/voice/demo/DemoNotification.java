/*
 * Keeps one custom-layout notification for DemoService. Its play, pause and cancel buttons send
 * "start", "pause" and "stop" intents to the service, and tapping the notification opens
 * DemoActivity. The status, state and response methods edit the notification's RemoteViews and
 * repost it through redraw, but only while it is displayed. showResponse swaps the label for the
 * response text, and a timer shared by all instances swaps it back after two seconds. These edits
 * are synchronized on the instance, so timer callbacks and other callers do not interleave.
 */
package com.pelrorio.adman.voice.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrorio.adman.voice.VoiceResponse;
import com.pelrorio.adman.voice.demo.view.StatusView;

import java.util.Timer;
import java.util.TimerTask;

public class DemoNotification {

	private Context context;
	private boolean displayed;
	// One timer thread for every notification the process builds.
	private static Timer timer;
	/**
	 * Pending restore of the label, kept so that a newer response can cancel it.
	 */
	private TimerTask responseTask;
	public final Notification notification;
	/**
	 * The same id is used for notify and cancel, so each instance replaces or removes only its own
	 * notification.
	 */
	public final int id;

	public DemoNotification(Context context, int id) {
		this.context = context;
		this.id = id;
		// Created by the first instance and reused by every later one.
		if (timer == null) timer = new Timer();
		this.displayed = false;
		this.notification = build();

		notification.contentView.setOnClickPendingIntent(R.id.play, buildIntent("start"));
		notification.contentView.setOnClickPendingIntent(R.id.pause, buildIntent("pause"));
		notification.contentView.setOnClickPendingIntent(R.id.cancel, buildIntent("stop"));
	}

	protected PendingIntent buildIntent(String action) {
		Intent i = new Intent();
		i.setAction(action);
		i.setClass(context, DemoService.class);

		// All three PendingIntents use request code 0, but their actions differ, so the system
		// keeps them apart instead of merging them.
		return PendingIntent.getService(context, 0, i, 0);
	}

	protected Notification build() {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notififcation);
		Intent intent = new Intent();
		intent.setClass(context, DemoActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(context)
				.setContent(contentView)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher);

		// From O onward a notification needs a channel. Creating a channel whose id already exists
		// does not add a second one. The low importance avoids sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("pelrorio", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(mChannel);
			builder.setChannelId(mChannel.getId());
		}

		return builder.build();
	}

	public void show() {
		displayed = true;
		redraw();
	}

	public void hide() {
		displayed = false;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	protected void redraw() {
		// Edits made while hidden are kept in the RemoteViews and appear on the next show.
		if(!displayed) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}

	public synchronized void setStatus(StatusView.Status status) {
		notification.contentView.setImageViewResource(R.id.status, status.resourceId);
		redraw();
	}

	public synchronized void setDemoState(DemoState state) {
		// STOPPED cancels the notification. RUNNING shows pause and hides play, PAUSED does the
		// reverse, and both then display it.
		switch (state) {
			case STOPPED:
				hide();
				break;
			case RUNNING:
				notification.contentView.setViewVisibility(R.id.play, View.GONE);
				notification.contentView.setViewVisibility(R.id.pause, View.VISIBLE);
				show();
				break;
			case PAUSED:
				notification.contentView.setViewVisibility(R.id.play, View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.pause, View.GONE);
				show();
				break;
		}
	}

	public synchronized void showResponse(VoiceResponse response) {
		// Cancelling the earlier task keeps an older timer from clearing a newer response too
		// soon.
		if(responseTask != null)
			responseTask.cancel();

		notification.contentView.setTextViewText(R.id.response, response.action);
		notification.contentView.setViewVisibility(R.id.label, View.GONE);
		notification.contentView.setViewVisibility(R.id.response, View.VISIBLE);
		redraw();

		responseTask = new TimerTask() {
			// Runs on the Timer thread, not the main thread, so it holds the same lock as the
			// other edits.
			@Override
			public void run() {
				synchronized (DemoNotification.this) {
					notification.contentView.setTextViewText(R.id.response, "");
					notification.contentView.setViewVisibility(R.id.label, View.VISIBLE);
					notification.contentView.setViewVisibility(R.id.response, View.GONE);
					redraw();
				}
			}
		};

		// The label returns 2000 ms later, on the shared timer thread.
		timer.schedule(responseTask, 2000);
	}
}
