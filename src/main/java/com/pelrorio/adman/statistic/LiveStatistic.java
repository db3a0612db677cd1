/*
 * Sends fire-and-forget statistics hits for SDK actions to the statistics server of the current
 * request's region, through VASTDispatcher. Each hit reads the request and the user from the bound
 * Adman at send time. bind must therefore come first, and the hit reflects whichever request Adman
 * holds at that moment.
 */
package com.pelrorio.adman.statistic;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.core.net.URLBuilder;
import com.pelrorio.vast.VASTDispatcher;

/**
 * Sends the SDK's own actions to the statistics server of the request's region.
 */
public class LiveStatistic implements IAdmanModule {

    private IAdman adman;

    @Override
    public String getId() {
        return "statistic";
    }

    @Override
    public void bind(IAdman adman) {
        this.adman = adman;
    }

    @Override
    public void unbind() {
        this.adman = null;
    }

    public void onLoad() {
        sendAction("load");
    }

    public void sendAction(String action) {
        // The action, the request's site id and the user id form the query of region.statServer
        // plus "/stat". No answer is read back.
        AdmanRequest request = adman.getRequest();
        URLBuilder url = new URLBuilder(request.region.statServer + "/stat");
        url.putQuery("action", action);
        url.putQuery("site", request.siteId);
        url.putQuery("uid", adman.getUser());
        VASTDispatcher.send(url.toString());
    }
}
