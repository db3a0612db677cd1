/*
 * Wraps an InputStream and drops its first bytesToSkip bytes, skipping lazily on the first array
 * read instead of at construction; later reads and close go straight to the wrapped stream.
 */
package com.pelrorio.voice.android.fd;

import java.io.IOException;
import java.io.InputStream;

public class SkippedInputStream extends InputStream {

    private final InputStream inputStream;
    private final int bytesToSkip;
    private boolean bytesSkipped;

    public SkippedInputStream(final InputStream is, final int bytesToSkip) {
        inputStream = is;
        this.bytesToSkip = bytesToSkip;
    }

    @Override
    public int read() throws IOException {
        // Only the array form of read works, so callers must read through a buffer.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (bytesToSkip > 0 && !bytesSkipped) {
            final byte[] skipBuffer = new byte[1024];

            bytesSkipped = true;

            // Reads at most 1024 bytes per pass: bytesToSkip 2500 takes reads of 1024, 1024 and
            // 452, or more passes if the stream returns short reads.
            for (int i = 0; i < bytesToSkip; ) {
                final int availableBytes = Math.min(skipBuffer.length, bytesToSkip - i);
                final int readBytes = inputStream.read(skipBuffer, 0, availableBytes);

                if (readBytes < 0) {
                    return -1;
                }

                i += readBytes;
            }
        }

        return inputStream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

}
