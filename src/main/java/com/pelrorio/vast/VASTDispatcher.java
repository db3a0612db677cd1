/*
 * Sends the tracking pixels of one VAST ad by issuing a GET for each matching URL and discarding
 * the response. impression, error and click use the ad's own URL lists, and every other event name
 * is matched against the ad's tracking entries. Playback position arrives as whole seconds and as
 * percent, and is turned into progress offsets and quartile events. openAd opens the click-through
 * URL.
 */
package com.pelrorio.vast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTTrackingEvent;

import okhttp3.Response;

public class VASTDispatcher {
    private final static String TAG = VASTDispatcher.class.getSimpleName();

    protected final VASTAd ad;

    public VASTDispatcher(VASTAd ad) {
        this.ad = ad;
    }

    public void dispatch(VASTEvent event) {
        Log.d(TAG, "dispatch: " + event.name());
        switch (event) {
            case impression:
                sendImpression();
                break;
            case error:
                sendError();
                break;
            case click:
                sendClick();
                break;
            default:
                sendEvent(event);
                break;
        }
    }

    /**
     * Names that are VASTEvent constants take the enum path. Any other name, for example a custom
     * one, is still matched literally against the tracking entries.
     */
    public void dispatch(String event) {
        try {
            dispatch(VASTEvent.valueOf(event));
        } catch (IllegalArgumentException e) {
            sendEvent(event);
        }
    }

    @SuppressLint("DefaultLocale")
    public void onProgress(int seconds) {
        // Formats HH:MM:SS, e.g. 75 -> "00:01:15". Only offsets written exactly as "00:01:15" or
        // "00:01:15.000" match.
        String offset = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        String offsetMS = offset + ".000";
        for (VASTTrackingEvent event : ad.events) {
            if (event.event.equals(VASTEvent.progress.name())) {
                if (event.offset.equals(offset) || event.offset.equals(offsetMS)) {
                    send(event.url);
                }
            }
        }
    }

    /**
     * Called once for each percent step. For example, 25 sends the progress entries with offset
     * "25%" and then every firstQuartile entry.
     */
    public void onProgressPercent(int percent) {
        String offset = percent + "%";
        for (VASTTrackingEvent event : ad.events) {
            if (event.event.equals(VASTEvent.progress.name())) {
                if (event.offset.equals(offset)) {
                    send(event.url);
                }
            }
        }

        if (percent == 25) {
            sendEvent(VASTEvent.firstQuartile);
        }
        if (percent == 50) {
            sendEvent(VASTEvent.midpoint);
        }
        if (percent == 75) {
            sendEvent(VASTEvent.thirdQuartile);
        }
    }

    protected void sendImpression() {
        for (String url : ad.impressions) {
            send(url);
        }
    }

    protected void sendError() {
        for (String url : ad.errors) {
            send(url);
        }
    }

    protected void sendClick() {
        for (String url : ad.videoClicks.clickTracking) {
            send(url);
        }
    }

    protected void sendEvent(VASTEvent event) {
        sendEvent(event.name());
    }

    protected void sendEvent(String event) {
        for (VASTTrackingEvent tracking : ad.events) {
            if (tracking.event.equals(event)) {
                send(tracking.url);
            }
        }
    }

    /**
     * Each URL gets its own PixelLoader.
     */
    public static void send(String url) {
        Log.d(TAG, "GET: " + url);
        new PixelLoader().GET(url);
    }

    /**
     * The response body is ignored, because only the request matters for a pixel.
     */
    private final static class PixelLoader extends Loader<Void> {
        @Override
        protected Void onResponse(Response response) throws Exception {
            return null;
        }
    }

    /**
     * Nothing happens when the ad has no click-through URL.
     */
    public void openAd(Context context) {
        String clickThrough = ad.videoClicks.clickThrough;
        if (clickThrough != null) {
            ActionUtil.openUrl(context, clickThrough);
        }
    }

}
