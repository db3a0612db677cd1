package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.FrameLayout;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmanTest extends StandInTestCase {

    @Test
    public void startPlaysTheAdAndSendsItsTracking() throws Exception {
        adman(1).start();
        // The media is 8 s long (from the base class), so this idles the looper clock through the
        // whole ad.
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        // Comparing the exact list also proves that no other Adman event, such as SKIPPED or
        // FAILED, came.
        assertEquals(Arrays.asList(AdmanEvent.Type.PREPARE, AdmanEvent.Type.READY, AdmanEvent.Type.STARTED,
                AdmanEvent.Type.COMPLETED), events);
        // Each hit is awaited in turn, but idleUntilHit only checks that it is present, so the
        // hits may arrive in any order.
        for (String event : new String[]{"e=impression", "e=start", "e=progress", "e=firstQuartile", "e=midpoint", "e=thirdQuartile", "e=complete"}) {
            idleUntilHit(event);
        }
    }

    @Test
    public void aDocumentWithTwoAdsPlaysBothInTurn() throws Exception {
        adman(2).start();
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        // Each ad of the document is started, while COMPLETED is reported only once, after the
        // last ad.
        assertEquals(2, Collections.frequency(events, AdmanEvent.Type.STARTED));
        assertEquals(1, Collections.frequency(events, AdmanEvent.Type.COMPLETED));
        idleUntilHit("ad=a1&e=complete");
        idleUntilHit("ad=a2&e=complete");
    }

    @Test
    public void aChainOfWrappersIsFollowedWithTheTrackingOfEachMerged() throws Exception {
        adman(8).start();
        idleUntilEvent(AdmanEvent.Type.STARTED);

        // The wrapper's own tracking and the outer document's tracking are both sent for the one
        // ad played; the from parameter tells them apart.
        idleUntilHit("e=start&from=wrapper");
        idleUntilHit("e=impression&from=wrapper");
        idleUntilHit("e=start&from=outer");
        idleUntilHit("e=impression&from=outer");
    }

    @Test
    public void noAdOrAServerErrorEndsTheRequest() throws Exception {
        adman(999).start();
        idleUntilEvent(AdmanEvent.Type.NONE);

        adman(500).start();
        idleUntilEvent(AdmanEvent.Type.FAILED);
        assertFalse(events.contains(AdmanEvent.Type.STARTED));
    }

    @Test
    public void theNextRequestIsTriedWhenOneGivesNothing() throws Exception {
        // Built directly rather than through adman(), so it is not reset after the test and its
        // listener is added by hand.
        Adman adman = new Adman(context, new AdmanRequest[]{
                new AdmanRequest.Builder().setSiteId(999).build(),
                new AdmanRequest.Builder().setSiteId(1).build()});
        adman.addListener(this);
        adman.start();
        idleUntilEvent(AdmanEvent.Type.STARTED);

        // The first request was sent, yet getRequest now reports the second one, which gave the
        // ad. The first request's empty answer raised no NONE.
        assertTrue(hit("site=999"));
        assertEquals(Integer.valueOf(1), adman.getRequest().siteId);
        assertFalse(events.contains(AdmanEvent.Type.NONE));
    }

    @Test
    public void preloadWaitsForPlayThenPauseResumeAndSkipAreTracked() throws Exception {
        final Adman adman = adman(1);
        // preload stops at READY; the ad starts only with play.
        adman.preload();
        idleUntilEvent(AdmanEvent.Type.READY);
        assertFalse(events.contains(AdmanEvent.Type.STARTED));

        adman.play();
        idleUntilEvent(AdmanEvent.Type.STARTED);
        adman.pause();
        // Checked without idling, so pause must change the player state at once.
        assertEquals(AudioPlayer.State.PAUSED, adman.getPlayer().getState());
        adman.play();
        // Skip follows resume with no idle in between, and both must still be tracked.
        adman.skip();
        idleUntilEvent(AdmanEvent.Type.SKIPPED);

        idleUntilHit("e=pause");
        idleUntilHit("e=resume");
        idleUntilHit("e=skip");
        assertFalse(events.contains(AdmanEvent.Type.COMPLETED));
    }

    @Test
    public void closeableComesFiveSecondsInWithoutSkipoffsetSkippableAtTheOffset() throws Exception {
        // Without a skipoffset, the ad becomes closeable at 5000 ms of player position and never
        // skippable. Site 4's skipoffset makes it skippable, first seen at 4000 ms, and never
        // closeable.
        assertEquals(5000, firstAt(1, PlayerEvent.Type.CLOSEABLE, PlayerEvent.Type.SKIPPABLE));
        // Site 4: skipoffset 00:00:03.500, a media file without bitrate, an HTML companion.
        assertEquals(4000, firstAt(4, PlayerEvent.Type.SKIPPABLE, PlayerEvent.Type.CLOSEABLE));
    }

    /**
     * Plays the site's ad and gives the player position when the expected event came; the other
     * event must not come.
     */
    private int firstAt(int site, final PlayerEvent.Type expected, final PlayerEvent.Type other) throws Exception {
        final Adman adman = adman(site);
        final List<Integer> at = new ArrayList<>();
        final List<PlayerEvent.Type> seen = Collections.synchronizedList(new ArrayList<PlayerEvent.Type>());
        // Each player event type is logged so that the other type can be checked afterwards. The
        // position is read whenever the expected event arrives, and only the first reading is
        // returned.
        adman.getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) event -> {
            seen.add(event.getType());
            if (event.getType() == expected) at.add(adman.getPlayer().getPosition());
        });
        adman.start();
        idleUntil(() -> !at.isEmpty());
        assertFalse(seen.contains(other));
        // Skipping ends the ad so that it does not play on after firstAt returns.
        adman.skip();
        return at.get(0);
    }

    @Test
    public void openSendsClickTrackingAndOpensTheClickThroughAndTheBannerShows() throws Exception {
        final Adman adman = adman(1);
        adman.start();
        idleUntilEvent(AdmanEvent.Type.STARTED);

        assertTrue(adman.canShowBanner());
        FrameLayout container = new FrameLayout(context);
        adman.showBanner(container);
        assertEquals(adman.getBanner(), container.getChildAt(0));
        assertTrue(hit("/img/banner.png"));

        // open must start a VIEW intent for the click-through and send click tracking.
        adman.open();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://x.adserver.example/landing", intent.getDataString());
        idleUntilHit("e=click");
    }

    @Test
    public void statisticsGetTheLoadAndCanShowWithSiteAndUser() throws Exception {
        Adman adman = adman(1);
        // The user id is read before any request. A second Adman gets the same id, so the id
        // persists across instances.
        String user = adman.getUser().toString();
        adman.sendCanShow();

        // Waits until both the load and can_show statistics hits carry site 1 and this user id.
        idleUntil(() -> statHit("load", user) && statHit("can_show", user));
        assertEquals(user, adman(2).getUser().toString());
    }

    private boolean statHit(String action, String user) {
        for (String hit : standIns.hits()) {
            if (hit.contains("/stat?") && hit.contains("action=" + action) && hit.contains("site=1") && hit.contains("uid=" + user)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void updateRequestWithAllClearsWhatTheBuilderLeavesNull() {
        Adman adman = new Adman(context, new AdmanRequest.Builder().setSiteId(1).setPlayerId(7).build());

        // With false, fields the builder leaves null keep their old values. With true, the whole
        // request is replaced, so playerId becomes null.
        adman.updateRequest(new AdmanRequest.Builder().setSiteId(2), false);
        assertEquals(Integer.valueOf(7), adman.getRequest().playerId);
        assertEquals(Integer.valueOf(2), adman.getRequest().siteId);

        adman.updateRequest(new AdmanRequest.Builder().setSiteId(3), true);
        assertNull(adman.getRequest().playerId);
        assertEquals(Integer.valueOf(3), adman.getRequest().siteId);
    }

    @Test
    public void audioFocusChangesPauseDuckRestoreAndSkip() throws Exception {
        final Adman adman = adman(1);
        // The volume set before start must reach the player.
        adman.setVolume(0.25f);
        adman.start();
        idleUntilEvent(AdmanEvent.Type.STARTED);
        assertEquals(0.25f, adman.getPlayer().getVolume(), 0);
        // The listener is taken from the shadow AudioManager's last focus request, so focus
        // changes can be simulated directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // Ducking must move the volume to 0.5, a transient loss must pause, a gain must resume at
        // volume 1, and a permanent loss must skip the ad.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, adman.getPlayer().getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioPlayer.State.PAUSED, adman.getPlayer().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioPlayer.State.PLAYING, adman.getPlayer().getState());
        assertEquals(1f, adman.getPlayer().getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idleUntilEvent(AdmanEvent.Type.SKIPPED);
    }

    @Test
    public void aPlaybackErrorGivesFocusBackAndSendsErrorNotCompleteTracking() throws Exception {
        // Replaces the media info set in @Before, so the player reports an error 2000 ms into the
        // 8 s media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 10);
            info.scheduleErrorAtOffset(2000, 1, 0);
            return info;
        });
        Adman adman = adman(1);
        adman.start();
        idleUntilEvent(AdmanEvent.Type.FAILED);

        // Audio focus must be abandoned with the Adman itself as the listener.
        assertSame(adman, shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        idleUntilHit("ad=1&e=error");
        // Called here so all traffic has arrived before checking that no complete tracking was
        // sent; it runs again after the test.
        stopAndAwaitQuiet();
        assertFalse(hit("ad=1&e=complete"));
    }

    @Test
    public void aPlayerDisposedAsSoonAsItIsBuiltFailsNothingOnItsThread() throws Exception {
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread, including a player's own, land in uncaught instead of
        // being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            for (int i = 0; i < 10; i++) {
                new AudioPlayer(context, "https://x.adserver.example/media/ad1.mp3", false).dispose();
            }
            // This real-time wait gives threads started by the players time to run after dispose.
            Thread.sleep(500);
        } finally {
            // Restored in finally, so later tests keep the original handler even if this one
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }
}
