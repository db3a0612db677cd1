/*
 * Runs VoiceSearch and WebsocketVoiceConnection against the voice endpoint served after
 * StandIns.start, which setUp calls before each test. Audio comes from WAV files on the classpath,
 * either fed as fast as it is read or paced in real time. Result gathers the listener's callbacks,
 * and its latch counts down on either onResult or onError, so await fails after 10 s if neither
 * comes.
 */
package com.pelrorio.voice.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pelrorio.stubs.StandIns;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnection;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionConfig;
import com.pelrorio.voice.android.sdk.impl.connection.WebsocketVoiceConnection;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.java.audio.WavAudioInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    private static final String ENDPOINT = "wss://voice.adserver.example/voice";

    /**
     * The list is copy-on-write, the fields are volatile and the latch gives the test something to
     * wait on, because the callbacks can arrive on a thread other than the test's.
     */
    static class Result implements VoiceSearchListener {
        final List<String> transcripts = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile ResponseModel response;
        volatile VoiceSearchInfo info;

        @Override
        public void onTranscriptionUpdate(String transcript) {
            transcripts.add(transcript);
        }

        @Override
        public void onResult(ResponseModel response, VoiceSearchInfo info) {
            this.response = response;
            this.info = info;
            done.countDown();
        }

        @Override
        public void onError(VoiceSearchInfo info) {
            this.info = info;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    private static byte[] recording(String phrase) throws Exception {
        // Spaces become underscores in the file name: "what time is it" loads
        // stubs/voice/what_time_is_it.wav.
        InputStream in = VoiceSearchTest.class.getClassLoader().getResourceAsStream("stubs/voice/" + phrase.replace(' ', '_') + ".wav");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The phrase three times over (2.4 s), played in real time.
     */
    private static InputStream longSpeech() throws Exception {
        byte[] wav = recording("what time is it");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wav);
        // Offset 44 skips the canonical 44-byte WAV header, so the second and third copies add
        // only their samples.
        out.write(wav, 44, wav.length - 44);
        out.write(wav, 44, wav.length - 44);
        return new WavAudioInputStream(new ByteArrayInputStream(out.toByteArray()), true);
    }

    private static VoiceSearch search(String endpoint, InputStream audio, boolean compress, Result result) {
        return new VoiceSearch.Builder().setEndpoint(endpoint).setAudioSource(audio)
                .setRequestInfo(new RequestModel("en-US", "test")).setCompressAudio(compress)
                .setListener(result).build();
    }

    private static String recognise(String phrase, boolean compress) throws Exception {
        Result result = new Result();
        // false feeds the recording as fast as it can be read, with no real-time pacing.
        VoiceSearch search = search(ENDPOINT, new WavAudioInputStream(new ByteArrayInputStream(recording(phrase)), false), compress, result);
        search.start();
        result.await();
        assertEquals(VoiceSearchState.FINISHED, search.getState());
        // With no stopRecording call the end of speech must come from local voice detection, and
        // the single partial transcript must equal the final one.
        assertEquals(VoiceSearchInfo.VadSource.LOCAL, result.info.getVadSource());
        assertEquals(result.transcripts.toString(), 1, result.transcripts.size());
        assertEquals(result.transcripts.get(0), result.response.getTranscript());
        return result.response.getTranscript();
    }

    @Test
    public void recognisesTheRecordedPhrase() throws Exception {
        assertEquals("yes", recognise("yes", true));
        assertEquals("yes", recognise("yes", false));
        assertEquals("what time is it", recognise("what time is it", true));
    }

    @Test
    public void stopRecordingEndsEarlyWithAResult() throws Exception {
        Result result = new Result();
        VoiceSearch search = search(ENDPOINT, longSpeech(), true, result);
        search.start();
        // After 300 ms the real-time stream is still mid-speech, so the search is recording and
        // hears a non-zero volume.
        Thread.sleep(300);
        assertEquals(VoiceSearchState.RECORDING, search.getState());
        assertTrue(search.getCurrentVolume() > 0);
        search.stopRecording();
        result.await();
        assertNotNull(result.response);
        assertEquals(VoiceSearchInfo.VadSource.MANUAL, result.info.getVadSource());
        // The recording stops well short of the 2.4 s of speech, which shows that stopRecording
        // ended it.
        assertTrue(result.info.getRecordingDuration() < 1000);
    }

    @Test
    public void abortEndsWithoutResult() throws Exception {
        Result result = new Result();
        VoiceSearch search = search(ENDPOINT, longSpeech(), true, result);
        search.start();
        Thread.sleep(300);
        search.abort();
        // After abort neither onResult nor onError may arrive within 3 s.
        assertFalse(result.done.await(3, TimeUnit.SECONDS));
        assertEquals(VoiceSearchState.ABORTED, search.getState());
    }

    private static WebsocketVoiceConnection connection(final CountDownLatch error) {
        WebsocketVoiceConnection connection = new WebsocketVoiceConnection(new VoiceConnectionConfig(Uri.parse(ENDPOINT), new RequestModel("en-US", "test"), false));
        // Only onConnectionError counts the latch down; the other callbacks are ignored.
        connection.setListener(new VoiceConnection.Listener() {
            public void onPartialTranscript(TranscriptModel transcript) {}
            public void onAudioStop() {}
            public void onResponse(ResponseModel response, String body) {}
            public void onConnectionError(String message, Throwable throwable) {
                error.countDown();
            }
            public void onConnectionTimeout() {}
        });
        return connection;
    }

    @Test
    public void aConnectionSendsNothingOnceStoppedAndEndsOnTheServersError() throws Exception {
        WebsocketVoiceConnection stopped = connection(new CountDownLatch(1));
        stopped.start();
        Thread.sleep(500);
        stopped.stop();
        Thread.sleep(200);
        stopped.getAudioDataInputQueue().add(ByteBuffer.allocate(4096));
        Thread.sleep(500);
        // The buffer is still queued after stop, so the stopped connection no longer takes audio
        // from its queue.
        assertEquals(1, stopped.getAudioDataInputQueue().size());

        // Silence is not recognised: the stand-in answers with an error.
        CountDownLatch error = new CountDownLatch(1);
        WebsocketVoiceConnection failed = connection(error);
        failed.start();
        failed.getAudioDataInputQueue().add(ByteBuffer.allocate(4096));
        // One 4096-byte buffer of zeros, then ByteOutput.STOP to end the audio.
        failed.getAudioDataInputQueue().add(ByteOutput.STOP);
        assertTrue(error.await(10, TimeUnit.SECONDS));
        assertFalse(failed.isRunning());
    }

    @Test
    public void absentServerGivesNetworkError() throws Exception {
        Result result = new Result();
        // Nothing listens on port 1 of localhost, so the search ends in onError with a NETWORK
        // error and no response.
        VoiceSearch search = search("ws://localhost:1/voice", longSpeech(), true, result);
        search.start();
        result.await();
        assertNull(result.response);
        assertEquals(VoiceSearchInfo.ErrorType.NETWORK, result.info.getErrorType());
        assertEquals(VoiceSearchState.ERROR, search.getState());
    }

    @Test
    public void builderRefusesMissingInputs() {
        // An endpoint with a scheme other than ws or wss is refused by setEndpoint itself, before
        // build.
        assertThrows(IllegalArgumentException.class, () -> new VoiceSearch.Builder().setEndpoint("ftp://voice.adserver.example/voice"));
        VoiceSearch.Builder builder = new VoiceSearch.Builder();
        // build names the first missing input; setting each one in turn moves the message to the
        // next: endpoint, audio source, request info, listener.
        assertRefused(builder, "Endpoint");
        builder.setEndpoint(ENDPOINT);
        assertRefused(builder, "audio source");
        builder.setAudioSource(new ByteArrayInputStream(new byte[0]));
        assertRefused(builder, "request info");
        builder.setRequestInfo(new RequestModel("en-US", "test"));
        assertRefused(builder, "listener");
    }

    private static void assertRefused(VoiceSearch.Builder builder, String missing) {
        assertTrue(assertThrows(IllegalArgumentException.class, builder::build).getMessage().contains(missing));
    }
}
