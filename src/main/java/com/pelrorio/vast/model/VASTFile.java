/*
 * Holds a media file's URL and its MIME type, which is matched against formats during selection.
 */
package com.pelrorio.vast.model;

public class VASTFile {
    public final String url;
    public final String type;

    public VASTFile(String url, String type) {
        super();
        this.url = url;
        this.type = type;
    }
}
