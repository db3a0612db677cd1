/*
 * Parses the header of a RIFF/WAVE stream into a WavHeader and leaves the stream at the first
 * audio byte. read checks the 12-byte RIFF preamble, then walks chunk headers (4-byte id, 4-byte
 * little-endian size) until it meets "data", keeping the format from the "fmt " chunk it has seen.
 * readBytes supplies exact byte counts and littleEndian turns byte runs into ints. Every failure,
 * I/O included, surfaces as WavHeaderFactoryException.
 */
package com.pelrorio.voice.java.audio;

import java.io.IOException;
import java.io.InputStream;

public class WavHeaderUtil {

    /**
     * Format tag for uncompressed PCM in the fmt chunk; any other tag is refused.
     */
    private static final int WAVE_FORMAT_PCM = 1;

    public static class WavHeaderFactoryException extends Exception {
        public WavHeaderFactoryException(String message) {
            super(message);
        }
    }

    /**
     * Reads a RIFF/WAVE header up to the start of its "data" chunk, skipping other chunks, and
     * leaves the stream there.
     *
     * @throws WavHeaderFactoryException if the stream is no PCM WAV or ends early
     */
    public static WavHeader read(InputStream is) throws WavHeaderFactoryException {
        try {
            // Bytes 4 to 7 hold the RIFF size and are not checked.
            byte[] riff = readBytes(is, 12);
            if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII"))) {
                throw new WavHeaderFactoryException("Not a RIFF/WAVE stream");
            }
            WavHeader header = null;
            while (true) {
                byte[] chunk = readBytes(is, 8);
                String id = new String(chunk, 0, 4, "US-ASCII");
                int size = littleEndian(chunk, 4, 4);
                if ("data".equals(id)) {
                    if (header == null) {
                        throw new WavHeaderFactoryException("No fmt chunk before data");
                    }
                    // The data chunk's 8-byte header is already consumed here, so the caller's
                    // next read gets the first sample.
                    return header;
                }
                // chunks are padded to an even size
                byte[] body = readBytes(is, size + (size & 1));
                if ("fmt ".equals(id)) {
                    if (size < 16 || littleEndian(body, 0, 2) != WAVE_FORMAT_PCM) {
                        throw new WavHeaderFactoryException("Not PCM");
                    }
                    // Offsets in the fmt body are 2 for channels, 4 for sample rate, 8 for byte
                    // rate and 14 for bits per sample; the block align at 12 is skipped. A later
                    // fmt chunk replaces an earlier one.
                    header = new WavHeader(littleEndian(body, 2, 2), littleEndian(body, 4, 4), littleEndian(body, 8, 4), littleEndian(body, 14, 2));
                }
            }
        } catch (IOException e) {
            // Turns I/O failures into the one checked exception callers handle. The factory
            // exceptions thrown above are not IOExceptions and pass through unchanged.
            throw new WavHeaderFactoryException("Unable to read header: " + e.getMessage());
        }
    }

    private static byte[] readBytes(InputStream is, int length) throws IOException, WavHeaderFactoryException {
        byte[] bytes = new byte[length];
        // InputStream.read may return fewer bytes than asked, so this loops until the buffer is
        // full; -1 means the stream ended first.
        for (int done = 0; done < length; ) {
            int read = is.read(bytes, done, length - done);
            if (read < 0) {
                throw new WavHeaderFactoryException("Stream ends inside the header");
            }
            done += read;
        }
        return bytes;
    }

    private static int littleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        // Walks from the last byte down, shifting earlier bytes in below: 44 AC 00 00 gives
        // 0x0000AC44 = 44100. The & 0xFF keeps bytes above 127 from sign-extending.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
