/*
 * Drives the voice-ad demo's activity and its bound DemoService under Robolectric and checks the
 * screens, the notification, the service state and the requests recorded by standIns. Each test
 * first calls launch, which builds the service before the activity so that the activity's
 * bindService reaches that same instance. Robolectric only records the intents started for the
 * service, so click and the notification steps pass them on with deliver before waiting. The
 * fields controller, activity and service belong to one test run, and stopDemo stops the service
 * after each test.
 */
package com.pelrorio.adman.voice.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrorio.adman.StandInTestCase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.voice.demo.fragment.LoadingFragment;
import com.pelrorio.adman.voice.demo.fragment.LockFragment;
import com.pelrorio.adman.voice.demo.fragment.PermissionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DemoTest extends StandInTestCase {
    private ActivityController<DemoActivity> controller;
    private DemoActivity activity;
    private DemoService service;

    /**
     * Launches the activity as Android would: the service is created when the activity binds it.
     */
    private void launch(boolean granted) throws Exception {
        // The grant has to come before setup: the first test shows that, without it, the activity
        // opens on the PermissionFragment as soon as it is set up.
        if (granted) shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(DemoService.class).create().get();
        // Mapping the component to this service's binder makes Robolectric hand it to the
        // activity's bindService, so the test and the activity share one service.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DemoService.class), service.onBind(null));
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        // The service's Adman exists only once the activity has bound it, so record must wait for
        // it to be non-null.
        idleUntil(() -> service.getAdman() != null);
        record(service.getAdman());
    }

    /**
     * Ends the demo's loop of ads, so that no search of this test listens during the next one.
     */
    @After
    public void stopDemo() {
        // service is still null if launch failed before it was built.
        if (service != null) service.stop();
    }

    /**
     * Delivers the intents started for the service, as Android would.
     */
    private void deliver() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty and no intent is handled twice.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // Robolectric records the activity's bindService intent here too.
            if (intent.getAction() != null) service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Clicks that start the service produce intents only, so they are delivered before the test
     * goes on.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        deliver();
        idleUntil(() -> true);
    }

    /**
     * Gives null when no fragment sits in the content frame, which the tests read as no overlay
     * screen being shown.
     */
    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View notificationView() {
        // Gives null while no notification is posted, which is how the tests see it removed;
        // otherwise each call inflates a fresh view of notification 1 from its RemoteViews, so
        // that its buttons can be found and clicked.
        return shadowOf(manager()).size() == 0 ? null : shadowOf(manager()).getNotification(1).contentView.apply(context, new FrameLayout(context));
    }

    private void idleUntilState(final DemoState state) throws Exception {
        idleUntil(() -> service.getState() == state);
    }

    @Test
    public void thePermissionScreenAsksForTheMicrophoneAndTheLockAsksAgain() throws Exception {
        launch(false);
        assertNotNull(activity.findViewById(R.id.regionEU));
        assertNull(activity.findViewById(R.id.regions));
        assertTrue(content() instanceof PermissionFragment);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Returning to the screen without the permission shows the LockFragment; its yes button
        // leads back to the PermissionFragment.
        controller.pause().resume();
        idleUntil(() -> content() instanceof LockFragment);
        content().getView().findViewById(R.id.yes).performClick();
        idleUntil(() -> content() instanceof PermissionFragment);

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, returning to the screen clears the overlay.
        controller.pause().resume();
        idleUntil(() -> content() == null);
    }

    @Test
    public void startPlaysAdsInTurnWithTheLoadingOverlayAndTheNotification() throws Exception {
        launch(true);
        say("no");
        click(R.id.start);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frame1).getVisibility());

        idleUntilEvent(AdmanEvent.Type.PREPARE);
        // This waits for either condition, so that if STARTED comes first the assertion below
        // fails instead of the wait hanging.
        idleUntil(() -> content() instanceof LoadingFragment || events.contains(AdmanEvent.Type.STARTED));
        assertTrue(content() instanceof LoadingFragment);
        idleUntilEvent(AdmanEvent.Type.STARTED);
        idleUntil(() -> content() == null);
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.play).getVisibility());
        // An importance above IMPORTANCE_NONE means the notification's channel is not blocked.
        assertTrue(manager().getNotificationChannel(shadowOf(manager()).getNotification(1).getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);

        idleUntilEvent(AdmanEvent.Type.COMPLETED);
        // A second ad request to d1.adserver.example with site=1013 shows that the demo asked for
        // the next ad after the first completed.
        idleUntil(() -> standIns.hits().stream().filter(hit -> hit.contains("d1.adserver.example/x/vast?") && hit.contains("site=1013")).count() == 2);
        assertEquals(DemoState.RUNNING, service.getState());
    }

    @Test
    public void cancelHeardStopsTheDemoAndALinkAnswerPausesIt() throws Exception {
        launch(true);
        say("cancel");
        click(R.id.start);
        idleUntilState(DemoState.PAUSED);
        idleUntil(() -> notificationView() == null && activity.findViewById(R.id.frame1).getVisibility() == View.VISIBLE);

        // Clearing the recorded events keeps the first round's events from satisfying the SKIPPED
        // wait below.
        events.clear();
        say("yes");
        click(R.id.start);
        idleUntilEvent(AdmanEvent.Type.SKIPPED);
        assertEquals(DemoState.PAUSED, service.getState());
        // The demo pauses before the answer's link is opened.
        idleUntil(() -> shadowOf(context).peekNextStartedActivity() != null);
        assertEquals("https://x.adserver.example/landing", shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelAndTheNotificationActionsReachTheServiceAndTheRegionSwitchesTheConfig() throws Exception {
        launch(true);
        // Zero bytes give the microphone input a long run of silence to read.
        microphone.add(new java.io.ByteArrayInputStream(new byte[3200000]));
        click(R.id.regionEU);
        click(R.id.start);
        idleUntilEvent(AdmanEvent.Type.STARTED);
        // After the EU region is chosen, requests go to x.adserver.example with site=777, where
        // the default run in the second test uses d1.adserver.example with site=1013.
        assertTrue(hit("x.adserver.example/vast?") && hit("site=777"));

        // The notification buttons also start the service with intents, so each click is followed
        // by deliver.
        notificationView().findViewById(R.id.pause).performClick();
        deliver();
        idleUntilState(DemoState.PAUSED);
        notificationView().findViewById(R.id.play).performClick();
        deliver();
        idleUntilState(DemoState.RUNNING);
        click(R.id.cancel);
        idleUntil(() -> service.getState() != DemoState.RUNNING);
        idleUntil(() -> notificationView() == null);
    }

    @Test
    public void leavingTheScreenUnbindsItsViewAndAStickyRestartKeepsTheState() throws Exception {
        launch(true);
        // The view module is present while the activity is started, removed on stop and added
        // again after start, which needs a wait.
        assertNotNull(service.getAdman().getModule("view"));
        controller.stop();
        assertNull(service.getAdman().getModule("view"));
        controller.start();
        idleUntil(() -> service.getAdman().getModule("view") != null);

        // A null intent is what Android passes on a sticky restart; the service returns
        // START_STICKY and stays STOPPED, since the demo was never started.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(DemoState.STOPPED, service.getState());
    }

    @Test
    public void theUpdateMenuOffersANewerVersionOrSaysThereIsNone() throws Exception {
        launch(true);
        shadowOf(activity).clickMenuItem(R.id.update);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && shadowOf(context).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New version: 8.2.0"));
        assertEquals("https://updates.example/nexus/repository/maven-public/com/pelrorio/adman-android-voice-demo-public/8.2.0/adman-android-voice-demo-public-8.2.0.apk",
                shadowOf(context).getNextStartedActivity().getDataString());

        standIns.updateRepository.latest = "8.1.0";
        shadowOf(activity).clickMenuItem(R.id.update);
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Actual version: 8.1.0"));
        // The first update's activity was already taken by getNextStartedActivity, so null here
        // means the second update opened nothing.
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
