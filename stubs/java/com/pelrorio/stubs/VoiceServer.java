// Stand-in for the voice search server, not the real service. It speaks the client's websocket
// protocol (com.pelrorio.voice.message): a JSON request, binary audio messages (kind 'A' or end
// 'E', then the audio type: 0 PCM, 1 G.711 mu-law), and JSON answers. It "recognises" the audio
// it received by comparing it with the reference recordings in stubs/data/voice (PhraseMatcher).
package com.pelrorio.stubs;

import com.pelrorio.stubs.voice.PhraseMatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;

public class VoiceServer {
    public static final String[] PHRASES = {"yes", "no", "cancel", "repeat", "what time is it"};
    /** audio.stop is sent once speech was heard and then this much silence (ms) */
    private static final int END_SILENCE_MS = 600;

    private PhraseMatcher matcher;

    public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new Session());
    }

    private synchronized PhraseMatcher matcher() {
        if (matcher == null) {
            try {
                matcher = new PhraseMatcher(PHRASES);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return matcher;
    }

    private static void send(WebSocket webSocket, String path, String key, String value) {
        String text = "{\"path\":\"" + path + "\",\"model\":{\"" + key + "\":" + JSONObject.quote(value) + "}}";
        System.out.println("voice stand-in sends " + text);
        webSocket.send(text);
    }

    /**
     * One search: collects the audio as 16-bit PCM and answers at its end.
     */
    private class Session extends WebSocketListener {
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private boolean audioStopSent;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            System.out.println("voice stand-in got " + text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString message) {
            byte[] bytes = message.toByteArray();
            if (bytes[0] == 'A') {
                for (int i = 2; i < bytes.length; i++) {
                    if (bytes[1] == 1) {
                        int sample = mulawToPcm(bytes[i]);
                        pcm.write(sample);
                        pcm.write(sample >> 8);
                    } else {
                        pcm.write(bytes[i]);
                    }
                }
                if (!audioStopSent && speechEnded()) {
                    audioStopSent = true;
                    webSocket.send("{\"path\":\"audio.stop\",\"model\":{}}");
                }
            } else if (bytes[0] == 'E') {
                short[] samples = PhraseMatcher.toSamples(pcm.toByteArray());
                String words = samples.length == 0 ? null : matcher().closest(samples);
                if (words == null) {
                    send(webSocket, "error", "error", samples.length == 0 ? "No audio received" : "Nothing recognised");
                    webSocket.close(1000, null);
                } else {
                    send(webSocket, "voice.transcript", "transcript", words);
                    send(webSocket, "voice.result", "transcript", words);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        /**
         * True once a loud frame was heard and the last END_SILENCE_MS are silent.
         */
        private boolean speechEnded() {
            double[] levels = PhraseMatcher.frameLevels(PhraseMatcher.toSamples(pcm.toByteArray()));
            int tail = END_SILENCE_MS / 10;
            boolean heard = false;
            for (int f = 0; f < levels.length; f++) {
                if (levels[f] >= PhraseMatcher.SPEECH_DB) {
                    if (f >= levels.length - tail) return false;
                    heard = true;
                }
            }
            return heard;
        }
    }

    /**
     * G.711 mu-law byte to a 16-bit sample.
     */
    private static int mulawToPcm(byte b) {
        int u = ~b & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
