package com.pelrorio.voice.java.audio;

/**
 * The format of a PCM WAV file, as its "fmt " chunk gives it.
 */
public class WavHeader {
    private final int channels;
    private final int sampleRate;
    private final int byteRate;
    private final int bitsPerSample;

    public WavHeader(int channels, int sampleRate, int byteRate, int bitsPerSample) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.byteRate = byteRate;
        this.bitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Bytes of audio a second.
     */
    public int getByteRate() {
        return byteRate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
}
