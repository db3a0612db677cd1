/*
 * Checks that SkippedInputStream drops the first 3 bytes once, before the first read, and not
 * again: reads give 3, 4, 5 and then only the last two bytes, 6 and 7.
 */
package com.pelrorio.voice.android.fd;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class SkippedInputStreamTest {

    @Test
    public void skipsOnceBeforeFirstRead() throws Exception {
        SkippedInputStream in = new SkippedInputStream(new ByteArrayInputStream(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}), 3);
        byte[] buffer = new byte[3];
        in.read(buffer, 0, 3);
        assertArrayEquals(new byte[]{3, 4, 5}, buffer);
        int read = in.read(buffer, 0, 3);
        assertArrayEquals(new byte[]{6, 7}, Arrays.copyOf(buffer, read));
    }
}
