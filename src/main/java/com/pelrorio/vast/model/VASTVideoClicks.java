/*
 * Click data of an ad: the tracking URLs to call for a click and the click-through target.
 */
package com.pelrorio.vast.model;

import java.util.List;

public class VASTVideoClicks {
    public final List<String> clickTracking;
    public final String clickThrough;

    public VASTVideoClicks(final List<String> clickTracking, final String clickThrough) {
        this.clickTracking = clickTracking;
        this.clickThrough = clickThrough;
    }
}
