package com.pelrorio.voice.android.sdk.impl.connection;

import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public interface VoiceConnection {

    /**
     * Audio buffers to send, taken from ByteBufferPool; ByteOutput.STOP ends the audio.
     */
    BlockingQueue<ByteBuffer> getAudioDataInputQueue();

    void setListener(Listener listener);

    void start();

    boolean isRunning();

    void stop();

    interface Listener {
        void onPartialTranscript(TranscriptModel transcript);

        /**
         * The server heard the end of speech.
         */
        void onAudioStop();

        void onResponse(ResponseModel response, String body);

        void onConnectionError(String message, Throwable throwable);

        void onConnectionTimeout();
    }
}
