/*
 * Estimates a 0–100 loudness level from 16-bit little-endian PCM bytes by sampling every step-th
 * sample and taking the fourth root of the mean square.
 */
package com.pelrorio.voice.android.sdk.util;

public class Pcm {

    public static int computeVolume(byte[] buffer, int offset, int size){
        if (size - offset <= 1) return 0;
        long sum = 0;

        // Step is even so reads stay aligned to samples: length 1000 gives 7, lowered to 6; length
        // 200 gives 1, lowered to 0, then set to 2.
        int step = (buffer.length / 128);
        if (step % 2 != 0) step--;
        if (step == 0) step = 2;

        int n = 0;
        for (int i = offset; i < size - 1; i += step) {
            // little-endian 16-bit sample
            sum += Math.pow(Math.abs((buffer[i] & 0xFF) | buffer[i + 1] << 8), 2);
            n++;
        }

        // Mean square 10000 gives sqrt 100, then 10; a mean square of 100000000 reaches the cap of
        // 100.
        return Math.min((int)Math.pow(Math.sqrt(sum / n), 0.5), 100);
    }
}
