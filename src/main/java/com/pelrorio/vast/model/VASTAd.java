package com.pelrorio.vast.model;

import java.util.List;

/**
 * Fields shared by inline and wrapper ads. The lists are mutable: a wrapper's tracking is
 * appended to them when it is merged.
 */
public class VASTAd {
    public final String id;
    public final String type;
    public final Integer sequence;
    public final List<String> impressions;
    public final List<String> errors;
    public final List<VASTTrackingEvent> events;
    public final VASTVideoClicks videoClicks;

    public VASTAd(
            final String id,
            final String type,
            final Integer sequence,
            final List<String> impressions,
            final List<String> errors,
            final List<VASTTrackingEvent> events,
            final VASTVideoClicks videoClicks) {
        this.id = id;
        this.type = type;
        this.sequence = sequence;
        this.impressions = impressions;
        this.errors = errors;
        this.events = events;
        this.videoClicks = videoClicks;
    }
}
