/*
 * One tracking entry kept as raw strings: event name, URL and offset, none of them parsed here.
 */
package com.pelrorio.vast.model;

public class VASTTrackingEvent {
    public final String event;
    public final String url;
    public final String offset;

    public VASTTrackingEvent(final String event, final String url, final String offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }
}
