/*
 * Describes an acceptable image: contains matches the MIME type exactly against the list, and the
 * two-argument constructor fills the list with five common image types.
 */
package com.pelrorio.format;

import java.util.Arrays;

/**
 * Accepted image MIME types plus a target size in pixels.
 */
public class ImageFormat implements IFormat {
    public static final String MIMETYPE_IMAGE_PNG = "image/png";
    public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    public static final String MIMETYPE_IMAGE_JPG = "image/jpg";
    public static final String MIMETYPE_IMAGE_GIF = "image/gif";
    public static final String MIMETYPE_IMAGE_WEBP = "image/webp";

    public final String[] mimeTypes;
    public final int width;
    public final int height;

    public ImageFormat(final String[] mimeTypes, final int width, final int height) {
        super();
        this.mimeTypes = mimeTypes;
        this.width = width;
        this.height = height;
    }

    /**
     * Both image/jpeg and image/jpg are listed, so either spelling matches.
     */
    public ImageFormat(final int width, final int height) {
        this(new String[]{
                MIMETYPE_IMAGE_PNG,
                MIMETYPE_IMAGE_JPEG,
                MIMETYPE_IMAGE_JPG,
                MIMETYPE_IMAGE_GIF,
                MIMETYPE_IMAGE_WEBP
        }, width, height);
    }

    @Override
    public boolean contains(final String mimeType) {
        // Matching uses equals and is case-sensitive, so "image/PNG" does not match; the array is
        // wrapped, not copied, on each call.
        return Arrays.asList(mimeTypes).contains(mimeType);
    }
}
