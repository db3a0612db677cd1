/*
 * Describes one media file: url and type go to VASTFile, while bitrate, width and height are
 * stored here, all fixed at construction; toString prints every value.
 */
package com.pelrorio.vast.model;

public class VASTMedia extends VASTFile {
    public final int bitrate;
    public final int width;
    public final int height;

    public VASTMedia(final String url, final String type, final int bitrate, final int width, final int height) {
        super(url, type);

        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "VASTMedia{" +
                "url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", bitrate=" + bitrate +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
