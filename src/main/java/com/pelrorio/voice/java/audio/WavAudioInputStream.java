package com.pelrorio.voice.java.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream for pcm/wav files
 *
 */
public class WavAudioInputStream extends InputStream {

    private static final int MAX_REALTIME_READ_SIZE = 512;
    private static final boolean LOG_DEBUG = false;

    private final InputStream wavInputStream;
    private final WavHeader wavHeader;
    private boolean realTime;
    private int totalBytesRead = 0;
    private long startTime;

    /**
     * Create WAV stream for specified InputStream with header
     *
     * @param is InputStream with wav header
     * @param isRealTimeModeEnabled is enabled real-time mode
     * @throws WavHeaderUtil.WavHeaderFactoryException if HEADER not valid PCM
     */
    public WavAudioInputStream(InputStream is, boolean isRealTimeModeEnabled) throws WavHeaderUtil.WavHeaderFactoryException {
        wavHeader = WavHeaderUtil.read(is);
        wavInputStream = is;
        setRealTimeFlag(isRealTimeModeEnabled);
    }

    /**
     * Create WAV stream for specified InputStream with header
     *
     * @param is InputStream with wav header
     * @throws WavHeaderUtil.WavHeaderFactoryException if HEADER not valid PCM
     */
    public WavAudioInputStream(InputStream is) throws WavHeaderUtil.WavHeaderFactoryException {
        // Real-time pacing is on by default.
        this(is, true);
    }

    /**
     * Get parsed WAV header
     *
     * @return built wav header
     */
    public WavHeader getWavHeader() {
        return wavHeader;
    }

    /**
     * Set real-time mode flag
     * @param isEnabled enable real-time mode
     */
    public void setRealTimeFlag(boolean isEnabled) {
        // Only an off-to-on switch clears the counter, so the pacing clock restarts from the next
        // read; turning real-time off and back on never carries old progress over.
        boolean isSwitched = !this.realTime && isEnabled;
        if (isSwitched) {
            totalBytesRead = 0;
        }

        this.realTime = isEnabled;
    }

    /**
     * Get real-time mode state
     * @return real-time mode is enabled
     */
    public boolean isRealTime() {
        return realTime;
    }

    /**
     * Must be called after seek "wavInputStream" to new position in real-time stream
     */
    public void resetRealTime() {
        totalBytesRead = 0;
    }

    @Override
    public int read() throws IOException {
        int result = wavInputStream.read();

        // End of stream (-1) skips pacing, so a finished stream returns at once.
        if (realTime && result >= 0) {
            // The clock starts at the first byte read after a reset, so audio time is measured
            // from that moment and not from construction.
            if (totalBytesRead==0) {
                startTime = System.currentTimeMillis();
            }

            totalBytesRead += 1;

            waitForNext();
        }

        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // In real-time mode each call fills at most 512 bytes, or the array if it is smaller,
        // keeping the bytes handed out between waits small.
        int lengthToRead = realTime ? Math.min(MAX_REALTIME_READ_SIZE, b.length) : b.length;

        int result = wavInputStream.read(b, 0, lengthToRead);

        if (realTime && result >= 0) {
            if (totalBytesRead==0) {
                startTime = System.currentTimeMillis();
            }

            totalBytesRead += result;

            waitForNext();
        }

        return result;
    }

    /**
     * Sleeps until the wall-clock time catches up with the audio time of the bytes read so far.
     */
    private void waitForNext() {
        try {
            long curTime = System.currentTimeMillis();
            long elapsed = curTime - startTime;

            double totalTime = 1000.0 * totalBytesRead / wavHeader.getByteRate();

            if (elapsed < totalTime) {
                // An interrupt ends the wait early and the read still returns its data; the
                // interrupt is kept for the caller.
                Thread.sleep((long) totalTime - elapsed);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        wavInputStream.close();
    }
}
