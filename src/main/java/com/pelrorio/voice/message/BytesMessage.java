package com.pelrorio.voice.message;

import java.util.Arrays;

/**
 * A binary message: one byte kind (AUDIO or AUDIO_END), one byte audio type (its ordinal), then
 * the audio data in that type.
 */
public class BytesMessage {
    public static final byte AUDIO = 'A';
    public static final byte AUDIO_END = 'E';

    private final byte kind;
    private final MessageBuilder.AudioType type;
    private final byte[] data;

    public BytesMessage(byte kind, MessageBuilder.AudioType type, byte[] data) {
        this.kind = kind;
        this.type = type;
        this.data = data;
    }

    public static BytesMessage parse(byte[] bytes) {
        return new BytesMessage(bytes[0], MessageBuilder.AudioType.values()[bytes[1]], Arrays.copyOfRange(bytes, 2, bytes.length));
    }

    public byte[] pack() {
        byte[] bytes = new byte[data.length + 2];
        bytes[0] = kind;
        bytes[1] = (byte) type.ordinal();
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }

    @Override
    public String toString() {
        return (char) kind + " " + type + " " + data.length + " bytes";
    }
}
