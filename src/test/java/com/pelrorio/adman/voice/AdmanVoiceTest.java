package com.pelrorio.adman.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.StandInTestCase;
import com.pelrorio.adman.event.AdmanEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class AdmanVoiceTest extends StandInTestCase implements VoiceEvent.Listener {
    private static final String POSITIVE = "x.adserver.example/track?ad=v1&e=response_positive";
    private final List<String> voice = Collections.synchronizedList(new ArrayList<String>());
    private Adman adman;
    private String voiceAtCompleted;

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // Taken before the base class adds the event, so it gives the voice log as it stood when
        // the ad completed.
        if (event.getType() == AdmanEvent.Type.COMPLETED) voiceAtCompleted = voice.toString();
        super.onAdmanEvent(event);
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        // Called first so the base class tracks whether a search is open, which sets the idle
        // step.
        super.onVoiceEvent(event);
        String text = event.getType().name();
        // Log entries read as the type, then :action:sender for a response, then :transcript when
        // present, for example RESPONSE:positive:voice:yes.
        if (event.getResponse() != null) text += ":" + event.getResponse().action + ":" + event.getSender();
        if (event.getTranscript() != null) text += ":" + event.getTranscript();
        voice.add(text);
        // Runs onStart only when START is the first logged event, that is, the first search since
        // the log was last cleared.
        if (event.getType() == VoiceEvent.Type.START && voice.size() == 1 && onStart != null) onStart.run();
    }

    private Runnable onStart;

    private void playVoiceAd(int site) throws Exception {
        adman = adman(site);
        adman.bindModule(new AdmanVoice(context));
        // Added after AdmanVoice, yet it sees each response before the response ends the ad.
        adman.getDispatcher().addListener(VoiceEvent.TYPE, this);
        adman.start();
    }

    @Test
    public void anAnswerByVoiceRunsTheChosenResponseThenTheAdCompletes() throws Exception {
        // The yes recording is queued before start, so the first search hears it.
        say("yes");
        playVoiceAd(5);
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        assertEquals("START", voice.get(0));
        assertTrue(voice.toString(), voice.contains("UPDATE:yes"));
        // The positive response, sent by voice with its transcript, came before COMPLETED.
        assertTrue(voiceAtCompleted, voiceAtCompleted.contains("RESPONSE:positive:voice:yes"));
        assertEquals("https://x.adserver.example/landing", shadowOf(context).getNextStartedActivity().getDataString());
        // Tracking for a voice answer carries a _voice suffix, and the plain positive tracking is
        // sent as well.
        idleUntilHit("e=response_positive_voice");
        assertTrue(standIns.hits().contains(POSITIVE));

        voice.clear();
        events.clear();
        // A second round on the same Adman: a phrase that matches no keyword yields the unknown
        // response.
        say("what time is it");
        adman.start();
        idleUntilEvent(AdmanEvent.Type.COMPLETED);
        assertTrue(voiceAtCompleted, voiceAtCompleted.contains("RESPONSE:unknown:voice:what time is it"));
    }

    @Test
    public void aResponseFromTheAppIsRunToo() throws Exception {
        // On the first START, the test dispatches the positive response itself with a null sender,
        // as an app would.
        onStart = () -> {
            for (VoiceResponse response : adman.<AdmanVoice>getModule("voice").getResponses()) {
                if (response.action.equals("positive")) {
                    adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.RESPONSE, null, response));
                }
            }
        };
        // 320000 zero bytes give the search silence, so no spoken answer competes with the
        // dispatched one.
        microphone.add(new ByteArrayInputStream(new byte[320000]));
        playVoiceAd(5);
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        assertEquals(Intent.ACTION_VIEW, shadowOf(context).getNextStartedActivity().getAction());
        assertTrue(voiceAtCompleted, voiceAtCompleted.contains("RESPONSE:positive:null"));
        idleUntil(() -> standIns.hits().contains(POSITIVE));
    }

    @Test
    public void anUnreachableVoiceServerFailsAndTheAdCompletes() throws Exception {
        say("yes");
        // Site 6's voice server is unreachable: the search fails, STOP is logged last, and the ad
        // still completes.
        playVoiceAd(6);
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        assertTrue(voice.toString(), voice.contains("FAIL"));
        assertEquals("STOP", voice.get(voice.size() - 1));
    }

    @Test
    public void skipWhileListeningEndsTheAdAsSkipped() throws Exception {
        // Skipping as soon as listening starts must end the ad as SKIPPED, with only START and
        // STOP logged.
        onStart = () -> adman.skip();
        microphone.add(new ByteArrayInputStream(new byte[320000]));
        playVoiceAd(5);
        idleUntilEvent(AdmanEvent.Type.SKIPPED);

        assertFalse(events.contains(AdmanEvent.Type.COMPLETED));
        assertEquals("[START, STOP]", voice.toString());
    }

    @Test
    public void aRepeatAnswerListensAgain() throws Exception {
        // Queued in order: the first search hears repeat and listens again, and the second hears
        // no.
        say("repeat");
        say("no");
        playVoiceAd(5);
        idleUntilEvent(AdmanEvent.Type.COMPLETED);

        assertEquals(2, Collections.frequency(voice, "START"));
        assertTrue(voice.toString(), voice.contains("RESPONSE:repeat:voice:repeat"));
        assertTrue(voice.toString(), voice.contains("RESPONSE:negative:voice:no"));
    }

    @Test
    public void responsesAreReadWithEveryValueKindInOrder() throws Exception {
        // Two responses: the first holds two keywords and one value of each kind, and the second
        // holds only an audio value.
        String xml = "<Extension type=\"response\"><Response action=\"all\"><Keywords><Keyword>a</Keyword><Keyword>b</Keyword></Keywords><Values>"
                + "<Value type=\"link\">https://x.adserver.example/landing</Value><Value type=\"phone\">123</Value>"
                + "<Value type=\"phone+text\">123|hi</Value><Value type=\"audio\">https://x.adserver.example/media/a.mp3</Value>"
                + "<Value type=\"media\"><MediaFiles><MediaFile type=\"audio/mpeg\" bitrate=\"128\" width=\"0\" height=\"0\">m.mp3</MediaFile></MediaFiles></Value>"
                + "<Value type=\"tracking_events\"><TrackingEvents><Tracking event=\"response_all\">t</Tracking></TrackingEvents></Value>"
                + "<Value type=\"repeat\"/></Values></Response>"
                + "<Response action=\"audio\"><Values><Value type=\"audio\">a.mp3</Value></Values></Response></Extension>";
        List<VoiceResponse> responses = VoiceResponse.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());

        VoiceResponse all = responses.get(0);
        assertArrayEquals(new String[]{"a", "b"}, all.keywords);
        // Expected class per value in document order: link, phone, phone+text and audio become
        // TextValue, media becomes MediaValue, tracking_events becomes TrackingValue, and repeat
        // becomes TextValue.
        Class<?>[] kinds = {VoiceResponse.TextValue.class, VoiceResponse.TextValue.class, VoiceResponse.TextValue.class,
                VoiceResponse.TextValue.class, VoiceResponse.MediaValue.class, VoiceResponse.TrackingValue.class, VoiceResponse.TextValue.class};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], all.values[i].getClass());
        }
        // A phone+text value keeps its raw text, separator included.
        assertEquals("123|hi", all.values[2].value);
        assertEquals("m.mp3", ((VoiceResponse.MediaValue) all.values[4]).value.get(0).url);
        assertEquals("response_all", ((VoiceResponse.TrackingValue) all.values[5]).value.get(0).event);
        // The first response counts as both an intent and a repeat; the audio-only response counts
        // as neither.
        assertTrue(all.isIntent() && all.isRepeat());
        assertFalse(responses.get(1).isIntent() || responses.get(1).isRepeat());
    }
}
