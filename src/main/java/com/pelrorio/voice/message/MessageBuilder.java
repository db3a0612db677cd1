/*
 * Builds the client's outgoing messages. json wraps a request model with its path, while audio and
 * audioEnd make binary audio frames, encoding the PCM to one byte a sample when the type is MULAW.
 * The AudioType given is written into every frame, including the empty end frame.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.RequestModel;

import org.json.JSONException;

/**
 * Builds the client's messages. Audio comes in as 16-bit little-endian PCM.
 */
public class MessageBuilder {

    public enum AudioType {
        /** 16-bit little-endian PCM */
        PCM,
        /** G.711 mu-law, one byte a sample */
        MULAW;

        public static AudioType resolve(boolean compress) {
            return compress ? MULAW : PCM;
        }
    }

    public static JsonMessage json(String path, RequestModel model) throws JSONException {
        return new JsonMessage(path, model.toJson());
    }

    public static BytesMessage audio(byte[] pcm, AudioType type) {
        // PCM frames carry the caller's array as it is.
        return new BytesMessage(BytesMessage.AUDIO, type, type == AudioType.MULAW ? mulaw(pcm) : pcm);
    }

    public static BytesMessage audioEnd(AudioType type) {
        return new BytesMessage(BytesMessage.AUDIO_END, type, new byte[0]);
    }

    private static byte[] mulaw(byte[] pcm) {
        // An odd trailing byte is dropped.
        byte[] out = new byte[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The high byte is not masked, so its sign extends: bytes 18 FC give 0xFC18 = -1000.
            int sample = (pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8);
            int sign = (sample >> 8) & 0x80;
            if (sign != 0) sample = -sample;
            // The magnitude is capped at 32635 and 0x84 is added, so it stays within 15 bits (at
            // most 32767).
            sample = Math.min(sample, 32635) + 0x84;
            int exponent = 7;
            // Counts down from bit 14 to the highest set bit, with a floor of 0. Sample 1000
            // becomes 1132, whose top bit is 10, so the exponent is 3 and the mantissa is (1132 >>
            // 6) & 15 = 1; inverting 0x31 gives 0xCE. Silence (132) gives 0xFF.
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            out[i] = (byte) ~(sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0F));
        }
        return out;
    }
}
