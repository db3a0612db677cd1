// Part of the voice server stand-in (VoiceServer), not the real recogniser: it picks the reference
// recording whose energy envelope is closest (dynamic time warping) to the audio it is given.
package com.pelrorio.stubs.voice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class PhraseMatcher {
    /** 20 ms frames every 10 ms at 16 kHz */
    private static final int FRAME = 320;
    private static final int HOP = 160;
    /** frames more than 40 dB under the loudest one are silence */
    private static final double SILENCE_DB = 40;
    /** frames under this level (dB of the mean square) hold no sound */
    public static final double SPEECH_DB = 50;

    private final Map<String, double[][]> references = new LinkedHashMap<>();

    /**
     * Loads classpath resource "stubs/voice/<phrase with '_' for spaces>.wav" for each phrase
     * (16 kHz mono 16-bit PCM).
     */
    public PhraseMatcher(String... phrases) throws IOException {
        for (String phrase : phrases) {
            String name = "stubs/voice/" + phrase.replace(' ', '_') + ".wav";
            try (InputStream in = PhraseMatcher.class.getClassLoader().getResourceAsStream(name);
                 AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
                references.put(phrase, features(toSamples(readAll(audio))));
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(name, e);
            }
        }
    }

    /**
     * The phrase whose recording is closest to the given samples, or null when they hold no sound.
     */
    public String closest(short[] samples) {
        if (loudest(frameLevels(samples)) < SPEECH_DB) return null;
        double[][] heard = features(samples);
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, double[][]> reference : references.entrySet()) {
            double distance = dtw(heard, reference.getValue());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = reference.getKey();
            }
        }
        return best;
    }

    public static short[] toSamples(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }

    /**
     * Loudness of each frame in dB.
     */
    public static double[] frameLevels(short[] samples) {
        int count = samples.length < FRAME ? 0 : (samples.length - FRAME) / HOP + 1;
        double[] levels = new double[count];
        for (int f = 0; f < count; f++) {
            double sum = 0;
            for (int i = f * HOP; i < f * HOP + FRAME; i++) {
                sum += (double) samples[i] * samples[i];
            }
            levels[f] = 10 * Math.log10(sum / FRAME + 1);
        }
        return levels;
    }

    private static double loudest(double[] levels) {
        double max = 0;
        for (double level : levels) {
            max = Math.max(max, level);
        }
        return max;
    }

    /**
     * Per frame: level relative to the loudest frame, and zero-crossing rate (scaled to a like
     * range); silent frames at both ends are dropped.
     */
    private static double[][] features(short[] samples) {
        double[] levels = frameLevels(samples);
        double max = loudest(levels);
        List<double[]> frames = new ArrayList<>();
        for (int f = 0; f < levels.length; f++) {
            int crossings = 0;
            for (int i = f * HOP + 1; i < f * HOP + FRAME; i++) {
                if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
            }
            frames.add(new double[]{levels[f] - max, 80.0 * crossings / FRAME});
        }
        while (!frames.isEmpty() && frames.get(0)[0] < -SILENCE_DB) frames.remove(0);
        while (!frames.isEmpty() && frames.get(frames.size() - 1)[0] < -SILENCE_DB) frames.remove(frames.size() - 1);
        return frames.toArray(new double[0][]);
    }

    /**
     * Mean frame distance along the cheapest alignment of the two sequences.
     */
    private static double dtw(double[][] a, double[][] b) {
        if (a.length == 0 || b.length == 0) return Double.MAX_VALUE;
        double[][] cost = new double[a.length + 1][b.length + 1];
        for (double[] row : cost) Arrays.fill(row, Double.MAX_VALUE);
        cost[0][0] = 0;
        for (int i = 1; i <= a.length; i++) {
            for (int j = 1; j <= b.length; j++) {
                double d = Math.hypot(a[i - 1][0] - b[j - 1][0], a[i - 1][1] - b[j - 1][1]);
                cost[i][j] = d + Math.min(cost[i - 1][j - 1], Math.min(cost[i - 1][j], cost[i][j - 1]));
            }
        }
        return cost[a.length][b.length] / (a.length + b.length);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
