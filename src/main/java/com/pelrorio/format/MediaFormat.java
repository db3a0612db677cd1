/*
 * Describes an accepted audio format as a list of MIME types plus a target bitrate, for matching
 * media files against. Constructors fill in whatever is omitted: the bitrate falls back to
 * DEFAULT_BITRATE and the type list to all five audio constants.
 */
package com.pelrorio.format;

import java.util.Arrays;

public class MediaFormat implements IFormat {
    public static final String MIMETYPE_AUDIO_AAC = "audio/aac";
    public static final String MIMETYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String MIMETYPE_AUDIO_MP4 = "audio/mp4";
    public static final String MIMETYPE_AUDIO_MP3 = "audio/mp3";
    public static final String MIMETYPE_AUDIO_OGG = "audio/ogg";

    public static final int DEFAULT_BITRATE = 320000;

    public final String[] mimeTypes;
    public final int bitrate;

    public MediaFormat(final String[] mimeTypes, final int bitrate) {
        super();
        this.mimeTypes = mimeTypes;
        this.bitrate = bitrate;
    }

    public MediaFormat(final String mimeType, final int bitrate) {
        this(new String[]{mimeType}, bitrate);
    }

    public MediaFormat(final int bitrate) {
        this(new String[]{
                MIMETYPE_AUDIO_MP3,
                MIMETYPE_AUDIO_MPEG,
                MIMETYPE_AUDIO_MP4,
                MIMETYPE_AUDIO_AAC,
                MIMETYPE_AUDIO_OGG
        }, bitrate);
    }

    public MediaFormat(final String[] mimeTypes) {
        this(mimeTypes, DEFAULT_BITRATE);
    }

    public MediaFormat(final String mimeType) {
        this(mimeType, DEFAULT_BITRATE);
    }

    @Override
    public boolean contains(final String mimeType) {
        // Matching is exact, case-sensitive string equality against each listed type, so
        // "audio/MP3" does not match "audio/mp3".
        return Arrays.asList(mimeTypes).contains(mimeType);
    }
}
