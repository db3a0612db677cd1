/*
 * Drives one voice search through VoiceSearchState with two guarded transitions: endRecording
 * moves RECORDING to PROCESSING once, and finish moves a running search to FINISHED, ERROR or
 * ABORTED once. The recording thread, the connection callbacks and the caller's stopRecording and
 * abort all go through these, so whichever comes first decides how recording ended and how the
 * search ended. The listener's onResult or onError comes only from the call whose finish
 * succeeded.
 */
package com.pelrorio.voice.android.sdk.impl;

import android.net.Uri;

import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.VoiceSearchState;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnection;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionConfig;
import com.pelrorio.voice.android.sdk.impl.connection.WebsocketVoiceConnection;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.android.sdk.util.Pcm;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Records the builder's audio source on its own thread onto a WebsocketVoiceConnection and
 * reports the server's answers to the builder's listener.
 */
public class VoiceSearchImpl extends VoiceSearch implements VoiceConnection.Listener {
    /**
     * 4096 bytes of 16 kHz 16-bit PCM: 128 ms.
     */
    private static final int CHUNK_SIZE = 4096;

    private final InputStream audioSource;
    private final VoiceSearchListener listener;
    /**
     * Milliseconds added to the start time to form the recording deadline.
     */
    private final int searchingMaxDuration;
    private final VoiceConnectionConfig config;
    private final VoiceSearchInfo.Builder info = new VoiceSearchInfo.Builder();

    private VoiceConnection connection;
    /**
     * volatile because the recording thread reads it while callbacks and the caller change it
     * under the lock.
     */
    private volatile VoiceSearchState state = VoiceSearchState.IDLE;
    /**
     * Written by the recording thread after each chunk and read by getCurrentVolume from any
     * thread.
     */
    private volatile int volume;

    public VoiceSearchImpl(VoiceSearch.Builder builder) {
        audioSource = builder.audioInputStream;
        listener = builder.listener;
        searchingMaxDuration = builder.searchingMaxDuration;
        // The endpoint is turned into an android Uri through its string form.
        config = new VoiceConnectionConfig(Uri.parse(builder.endpoint.toString()), builder.requestInfo, builder.compressAudio);
    }

    @Override
    public synchronized void start() {
        // One clock reading serves both as the reported start and as the deadline base: with
        // searchingMaxDuration 8000 and a start at 1000, recording stops once the clock reaches
        // 9000.
        final long startTime = System.currentTimeMillis();
        info.withStartTime(startTime);
        state = VoiceSearchState.RECORDING;
        connection = new WebsocketVoiceConnection(config);
        connection.setListener(this);
        connection.start();
        new Thread("VoiceSearch recording") {
            @Override
            public void run() {
                record(startTime + searchingMaxDuration);
            }
        }.start();
    }

    private void record(long deadline) {
        try {
            // Loops while RECORDING; stopRecording, a server end of speech or a final state ends
            // it at the next check.
            while (state == VoiceSearchState.RECORDING) {
                if (System.currentTimeMillis() >= deadline) {
                    endRecording(VoiceSearchInfo.VadSource.TIMEOUT);
                    break;
                }
                ByteBuffer buffer = ByteBufferPool.getInstance().getBuffer(CHUNK_SIZE);
                // read blocks until audio arrives, so state is checked again after it.
                int read = audioSource.read(buffer.array());
                if (read < 0 || state != VoiceSearchState.RECORDING) {
                    ByteBufferPool.getInstance().releaseBuffer(buffer);
                    // no-op unless the source ran out of audio
                    endRecording(VoiceSearchInfo.VadSource.LOCAL);
                    break;
                }
                // limit marks how much of the pooled array is audio, so a short read sends only
                // those bytes.
                buffer.limit(read);
                volume = Pcm.computeVolume(buffer.array(), 0, read);
                connection.getAudioDataInputQueue().add(buffer);
            }
        } catch (IOException e) {
            // An audio failure ends the search as ERROR and reports it once through fail.
            fail(VoiceSearchInfo.ErrorType.AUDIO, e);
        }
        // STOP is queued after the loop ends or an IOException is handled, telling the connection
        // that no more audio follows.
        connection.getAudioDataInputQueue().add(ByteOutput.STOP);
    }

    /**
     * Ends the recording once, noting how it ended.
     */
    private synchronized void endRecording(VoiceSearchInfo.VadSource vadSource) {
        if (state == VoiceSearchState.RECORDING) {
            state = VoiceSearchState.PROCESSING;
            info.setVadSource(vadSource).withRecordingEndTime(System.currentTimeMillis());
        }
    }

    /**
     * Ends the search; false when it had already ended.
     */
    private synchronized boolean finish(VoiceSearchState endState) {
        // Only a running search can finish; a second end, such as abort after a result, returns
        // false and reports nothing.
        if (state != VoiceSearchState.RECORDING && state != VoiceSearchState.PROCESSING) {
            return false;
        }
        // If still recording, the end time is noted with no source; if recording had already
        // ended, its source stays.
        endRecording(null);
        state = endState;
        info.withEndTime(System.currentTimeMillis());
        connection.stop();
        return true;
    }

    private void fail(VoiceSearchInfo.ErrorType type, Throwable throwable) {
        // Only the call that actually ends the search reports the error.
        if (finish(VoiceSearchState.ERROR)) {
            listener.onError(info.withError(type, throwable).build());
        }
    }

    @Override
    public void stopRecording() {
        endRecording(VoiceSearchInfo.VadSource.MANUAL);
    }

    @Override
    public void abort() {
        finish(VoiceSearchState.ABORTED);
    }

    @Override
    public int getCurrentVolume() {
        return volume;
    }

    @Override
    public VoiceSearchState getState() {
        return state;
    }

    @Override
    public void onPartialTranscript(TranscriptModel transcript) {
        // Partial transcripts that arrive after the search has ended are dropped.
        if (state == VoiceSearchState.RECORDING || state == VoiceSearchState.PROCESSING) {
            listener.onTranscriptionUpdate(transcript.getTranscript());
        }
    }

    @Override
    public void onAudioStop() {
        endRecording(VoiceSearchInfo.VadSource.SERVER);
    }

    @Override
    public void onResponse(ResponseModel response, String body) {
        // a result that comes while recording ends it as the server's choice
        endRecording(VoiceSearchInfo.VadSource.SERVER);
        // The result is reported only if no error or abort ended the search first.
        if (finish(VoiceSearchState.FINISHED)) {
            listener.onResult(response, info.withContentBody(response.toString()).build());
        }
    }

    @Override
    public void onConnectionError(String message, Throwable throwable) {
        fail(VoiceSearchInfo.ErrorType.NETWORK, throwable);
    }

    @Override
    public void onConnectionTimeout() {
        fail(VoiceSearchInfo.ErrorType.TIMEOUT, new TimeoutException("No answer from the voice server"));
    }
}
