/*
 * Models a wrapper ad, passing shared ad data to VASTAd with the fixed type "wrapper" and keeping
 * only the adTagURI string as its own field.
 */
package com.pelrorio.vast.model;

import java.util.List;

public class VASTWrapper extends VASTAd {

    public static final String TYPE = "wrapper";

    public final String adTagURI;

	public VASTWrapper(
			final String id,
			final Integer sequence, 
			final List<String> impressions,
			final List<String> errors,
			final List<VASTTrackingEvent> trackingEvents,
			final VASTVideoClicks clicks,
			final String adTagURI) {
		super(id, TYPE, sequence, impressions, errors, trackingEvents, clicks);
		
		this.adTagURI = adTagURI;
	}

}
