/*
 * Checks WavHeaderUtil.read and WavAudioInputStream on WAV data built in memory. The wav helper
 * writes a 44-byte header: the RIFF size 36 + dataSize is the whole length minus the first 8
 * bytes, and the byte rate of 32000 is 16000 samples × 1 channel × 2 bytes. Format tag 1 is PCM
 * and 3 is IEEE float in the WAV standard, so tag 3 must be refused, as must 64 zero bytes, which
 * lack the RIFF header.
 */
package com.pelrorio.voice.java.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavAudioInputStreamTest {

    /**
     * A WAV header (16 kHz mono 16-bit) of the given format tag, and dataSize bytes of silence.
     */
    private static InputStream wav(int format, int dataSize) {
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) format).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return new ByteArrayInputStream(wav.array());
    }

    @Test
    public void readRefusesAllButPcmWav() {
        assertThrows(WavHeaderUtil.WavHeaderFactoryException.class, () -> WavHeaderUtil.read(wav(3, 0)));
        assertThrows(WavHeaderUtil.WavHeaderFactoryException.class, () -> WavHeaderUtil.read(new ByteArrayInputStream(new byte[64])));
    }

    private static long playMillis(boolean realTime) throws Exception {
        // 32000 bytes of data are one second of audio at 32000 bytes per second.
        InputStream in = new WavAudioInputStream(wav(1, 32000), realTime);
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[4096];
        while (in.read(buffer) >= 0) {
        }
        return System.currentTimeMillis() - start;
    }

    @Test
    public void realTimeModePacesOneSecondClip() throws Exception {
        // An array below the 512 bytes of a real-time read is filled, not overrun.
        assertEquals(100, new WavAudioInputStream(wav(1, 32000), true).read(new byte[100]));
        long realTime = playMillis(true);
        long fast = playMillis(false);
        assertTrue("real time " + realTime, realTime >= 1000);
        // Unpaced, the stream must read the same second of data in under half the time that pacing
        // takes.
        assertTrue("fast " + fast, fast < realTime / 2);
    }
}
