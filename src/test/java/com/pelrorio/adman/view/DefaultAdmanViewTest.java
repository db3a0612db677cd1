package com.pelrorio.adman.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.StandInTestCase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.VASTBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdmanViewTest extends StandInTestCase {
    /**
     * Player event types in the order play() recorded them, polled by the idleUntil conditions.
     */
    private final List<PlayerEvent.Type> player = Collections.synchronizedList(new ArrayList<PlayerEvent.Type>());
    private Activity activity;

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Adman play(int site) {
        Adman adman = adman(site);
        adman.bindModule(new DefaultAdmanView(activity));
        adman.getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) event -> player.add(event.getType()));
        return adman;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void theOverlayShowsTheBannerPausesAndClosesTheAd() throws Exception {
        Adman adman = play(1);
        adman.start();
        // The overlay exists and is filled once the adman_left text view shows text.
        idleUntil(() -> view(R.id.adman_left) != null && ((TextView) view(R.id.adman_left)).getText().length() > 0);

        // The ad's banner view must sit inside the overlay's adman_banner container.
        assertSame(view(R.id.adman_banner), adman.getBanner().getParent());
        view(R.id.adman_pause).performClick();
        // Pausing swaps the pause button for the play button.
        idleUntil(() -> view(R.id.adman_play).getVisibility() == View.VISIBLE);
        assertEquals(AudioPlayer.State.PAUSED, adman.getPlayer().getState());
        assertEquals(View.GONE, view(R.id.adman_pause).getVisibility());

        view(R.id.adman_play).performClick();
        idleUntil(() -> player.contains(PlayerEvent.Type.PLAY));
        // Right after play, the close button is still hidden; it shows only once the player
        // reports CLOSEABLE.
        assertEquals(View.GONE, view(R.id.adman_close).getVisibility());
        idleUntil(() -> player.contains(PlayerEvent.Type.CLOSEABLE));
        idleUntil(() -> view(R.id.adman_close).getVisibility() == View.VISIBLE);

        VASTBannerView banner = adman.getBanner();
        view(R.id.adman_close).performClick();
        // The banner may be drawn again before its image is cleared, so it is not recycled yet.
        assertFalse(((BitmapDrawable) banner.getDrawable()).getBitmap().isRecycled());
        idleUntilEvent(AdmanEvent.Type.SKIPPED);
        // Once the ad is skipped, the overlay and its banner container are removed.
        idleUntil(() -> view(R.id.adman_banner) == null);
    }

    @Test
    public void theVoiceAnswerIsGivenByTheYesButton() throws Exception {
        // Endless silence at the real rate keeps the voice search busy until the tap.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                try {
                    // Sleeps one millisecond per 32 bytes, so 3200 bytes take 100 ms, or 32000
                    // bytes a second.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and reports that no bytes were read.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        Adman adman = play(5);
        adman.bindModule(new AdmanVoice(context));
        adman.start();
        // Site 5 gives a voice ad, and the answer buttons appear once it is listening.
        idleUntil(() -> view(R.id.adman_response_positive) != null);

        assertEquals(View.VISIBLE, view(R.id.adman_mic_active).getVisibility());
        // The moving progress shows that the search is running before the tap.
        idleUntil(() -> ((ProgressBar) view(R.id.adman_voice_progress)).getProgress() > 0);
        view(R.id.adman_response_positive).performClick();
        // Checked without idling, so the tap must hide the microphone and answer views at once.
        assertEquals(View.GONE, view(R.id.adman_mic_active).getVisibility());
        assertEquals(View.GONE, view(R.id.adman_response_container).getVisibility());
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        // The positive answer opens the click-through.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://x.adserver.example/landing", intent.getDataString());
        idleUntil(() -> view(R.id.adman_response_container) == null);
    }

    @Test
    public void theLayoutsInflateWithTheFixedIds() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each layout must carry the fixed ids that the view looks up.
        assertNotNull(inflater.inflate(R.layout.adman_portrait, null).findViewById(R.id.adman_banner));
        assertNotNull(inflater.inflate(R.layout.adman_landscape, null).findViewById(R.id.adman_close));
        assertNotNull(inflater.inflate(R.layout.adman_voice_portrait, null).findViewById(R.id.adman_voice_progress));
    }
}
