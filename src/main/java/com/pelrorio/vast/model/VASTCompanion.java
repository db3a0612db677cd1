/*
 * Holds a companion file's url and type through the VASTFile constructor, plus its own width and
 * height, all fixed at construction; toString prints all four values.
 */
package com.pelrorio.vast.model;

public class VASTCompanion extends VASTFile {
    public final int width;
    public final int height;

    public VASTCompanion(final String url, final String type, final int width, final int height) {
        super(url, type);

        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "VASTCompanion{" +
                "url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
