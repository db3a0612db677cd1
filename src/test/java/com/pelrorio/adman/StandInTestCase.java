package com.pelrorio.adman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.stubs.StandIns;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-ins, gives every media URL a duration and records Adman events.
 */
public abstract class StandInTestCase implements AdmanEvent.Listener {
    protected static final int DURATION = 8000;

    protected StandIns standIns;
    protected Application context;
    protected final List<AdmanEvent.Type> events = Collections.synchronizedList(new ArrayList<AdmanEvent.Type>());

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        events.add(event.getType());
    }

    protected Adman adman(int siteId) {
        Adman adman = new Adman(context, new AdmanRequest.Builder().setSiteId(siteId).setType(Type.VOICE).build());
        adman.addListener(this);
        return adman;
    }

    /**
     * Runs the main looper in 100 ms steps of its clock until the condition holds.
     */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out; events: " + events + ", hits: " + standIns.hits());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
