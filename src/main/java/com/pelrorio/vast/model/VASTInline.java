/*
 * Models an inline ad: shared ad data goes to VASTAd with the fixed type "inline", and this class
 * adds media files, companions, named extensions and a skip offset, keeping the passed list and
 * map references as they are.
 */
package com.pelrorio.vast.model;

import com.pelrorio.vast.VASTExtension;

import java.util.List;
import java.util.Map;

public class VASTInline extends VASTAd {

    public static final String TYPE = "inline";

    public final List<VASTMedia> medias;
    public final List<VASTCompanion> companions;
    public final Map<String, VASTExtension> extensions;
    public final VASTSkipOffset skipoffset;

	public VASTInline(
			final String id,
			final Integer sequence, 
			final List<String> impressions,
			final List<String> errors,
			final List<VASTTrackingEvent> trackingEvents,
			final VASTVideoClicks clicks,
			final List<VASTMedia> medias,
			final List<VASTCompanion> companions,
			final Map<String, VASTExtension> extensions,
			final VASTSkipOffset skipoffset) {
		super(id, TYPE, sequence, impressions, errors, trackingEvents, clicks);

		this.medias = medias;
		this.companions = companions;
        this.extensions = extensions;
        this.skipoffset = skipoffset;
	}

	/**
	 * True when an extension is stored under the key "response"; extensions must be non-null here,
	 * or the call throws NullPointerException.
	 */
	public boolean isVoice() {
        return extensions.containsKey("response");
    }

}
