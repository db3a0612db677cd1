/*
 * Fetches VAST ads by trying an ordered array of requests one after another, and reports progress
 * through RequestEvents on the bound Adman's dispatcher. load starts at index 0. Each try
 * dispatches LOAD, builds the URL from the request and the user id, and GETs it with VASTLoader.
 * The first response with inline ads ends the run with SUCCESS. An empty response or a failure
 * moves on to the next request, and the outcome of the last request decides between NONE and
 * FAILED. bind must come before load, because the dispatcher and the user are read through the
 * bound Adman.
 */
package com.pelrorio.adman.source;

import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.URLBuilder;
import com.pelrorio.vast.VASTLoader;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

/**
 * Asks the ad servers for ads. The requests are tried in turn until one gives ads.
 */
public class AdmanSource implements IAdmanModule {
    private static final String TAG = AdmanSource.class.getSimpleName();

    private IAdman adman;

    @Override
    public String getId() {
        return "source";
    }

    @Override
    public void bind(IAdman adman) {
        this.adman = adman;
    }

    @Override
    public void unbind() {
        this.adman = null;
    }

    public void load(AdmanRequest[] requests) {
        load(requests, 0);
    }

    /**
     * Example: with three requests, where the first fails, the second returns no inlines and the
     * third has ads, the events are LOAD, LOAD, LOAD, then SUCCESS carrying the third request. An
     * empty array throws ArrayIndexOutOfBoundsException at requests[0].
     */
    private void load(final AdmanRequest[] requests, final int index) {
        final AdmanRequest request = requests[index];
        // last decides whether a miss ends the run or moves on. With a single request it is true
        // at once.
        final boolean last = index == requests.length - 1;
        adman.getDispatcher().dispatch(new RequestEvent(RequestEvent.Type.LOAD, request));

        new VASTLoader().GET(buildUrl(request), new ICallback<VAST>() {
            @Override
            public void onSuccess(VAST vast) {
                List<VASTInline> ads = vast.getInlines();
                if (!ads.isEmpty()) {
                    adman.getDispatcher().dispatch(new RequestEvent(RequestEvent.Type.SUCCESS, request, ads));
                } else if (last) {
                    adman.getDispatcher().dispatch(new RequestEvent(RequestEvent.Type.NONE, request));
                } else {
                    load(requests, index + 1);
                }
            }

            @Override
            public void onFail(Throwable error) {
                Log.e(TAG, "Load failed", error);
                if (last) {
                    adman.getDispatcher().dispatch(new RequestEvent(RequestEvent.Type.FAILED, request));
                } else {
                    load(requests, index + 1);
                }
            }
        });
    }

    protected String buildUrl(AdmanRequest request) {
        // The URL is the region's adServer plus "/vast", with site, player, preview, type and uid
        // as query parameters. type is the enum name in lower case, so VOICE is sent as "voice".
        URLBuilder url = new URLBuilder(request.region.adServer + "/vast");
        url.putQuery("site", request.siteId);
        url.putQuery("player", request.playerId);
        url.putQuery("preview", request.preview);
        url.putQuery("type", request.type != null ? request.type.name().toLowerCase() : null);
        url.putQuery("uid", adman.getUser());
        return url.toString();
    }
}
