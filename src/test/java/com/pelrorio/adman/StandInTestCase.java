package com.pelrorio.adman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.stubs.StandIns;
import com.pelrorio.voice.java.audio.WavAudioInputStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Starts the stand-ins, gives every media URL a duration, feeds the microphone and records Adman
 * events; at the end, stops the ads it started and waits until the stand-ins are quiet.
 */
public abstract class StandInTestCase implements AdmanEvent.Listener, VoiceEvent.Listener {
    protected static final int DURATION = 8000;

    protected StandIns standIns;
    protected Application context;
    protected final ConcurrentLinkedQueue<InputStream> microphone = new ConcurrentLinkedQueue<>();
    protected final List<AdmanEvent.Type> events = Collections.synchronizedList(new ArrayList<AdmanEvent.Type>());
    private final List<Adman> admans = new ArrayList<>();
    /** true while a voice search is open */
    private volatile boolean listening;

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        // Each phrase in the queue is heard by one search; its end ends that recording.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    InputStream in = microphone.peek();
                    int read = in == null ? -1 : in.read(audioData, offsetInBytes, sizeInBytes);
                    if (read <= 0) microphone.poll();
                    return Math.max(read, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Ends what this test started, then waits until the stand-ins have had no request for 300 ms,
     * so that none of its traffic reaches the next test's log.
     */
    @After
    public void stopAndAwaitQuiet() throws Exception {
        for (Adman adman : admans) {
            adman.skip();
            adman.reset();
        }
        long end = System.currentTimeMillis() + 10000;
        int count;
        do {
            count = standIns.hits().size();
            Thread.sleep(300);
        } while (count != standIns.hits().size() && System.currentTimeMillis() < end);
    }

    /**
     * Queues a reference recording of the voice stand-in for the microphone.
     */
    protected void say(String phrase) throws Exception {
        microphone.add(new WavAudioInputStream(getClass().getClassLoader()
                .getResourceAsStream("stubs/voice/" + phrase.replace(' ', '_') + ".wav"), false));
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        events.add(event.getType());
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        if (event.getType() == VoiceEvent.Type.START || event.getType() == VoiceEvent.Type.STOP) {
            listening = event.getType() == VoiceEvent.Type.START;
        }
    }

    protected Adman adman(int siteId) {
        Adman adman = new Adman(context, new AdmanRequest.Builder().setSiteId(siteId).setType(Type.VOICE).build());
        record(adman);
        admans.add(adman);
        return adman;
    }

    /**
     * Records the Adman events of the given Adman and follows its voice searches.
     */
    protected void record(IAdman adman) {
        adman.addListener(this);
        adman.getDispatcher().addListener(VoiceEvent.TYPE, this);
    }

    /**
     * Runs the main looper in 100 ms steps of its clock until the condition holds; in 10 ms steps
     * while a voice search is open, so that its 30 s clock timeout does not outrun the stand-in.
     */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out; events: " + events + ", hits: " + standIns.hits());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(listening ? 10 : 100));
            Thread.sleep(5);
        }
    }

    protected void idleUntilEvent(final AdmanEvent.Type type) throws Exception {
        idleUntil(() -> events.contains(type));
    }

    protected void idleUntilHit(final String text) throws Exception {
        idleUntil(() -> standIns.awaitHit(text, 0));
    }

    protected boolean hit(String text) {
        for (String hit : standIns.hits()) {
            if (hit.contains(text)) return true;
        }
        return false;
    }
}
